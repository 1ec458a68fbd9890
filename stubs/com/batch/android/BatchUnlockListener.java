// Stand-in for the Batch SDK: told of an offer redeemed without a code.
package com.batch.android;

public interface BatchUnlockListener {
    void onRedeemAutomaticOffer(Offer offer);
}
