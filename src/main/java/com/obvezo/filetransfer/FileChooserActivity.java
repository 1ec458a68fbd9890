/*
 * Runs a screen built on HomeActivity that shows a consent-aware ad banner and applies offers
 * redeemed through Batch. onCreate asks ConsentManager for consent, which calls back
 * loadAdWithConsent to load the banner. The lifecycle methods pause, resume and destroy that
 * banner and pass start, stop, new-intent and destroy events on to Batch. Redeemed offers grant
 * licences through LicenseUtils, drop the banner when they remove ads, and report through
 * DialogUtils. The adView field is the state shared by all of these paths; returning from settings
 * can rebuild it.
 */
package com.obvezo.filetransfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.sharing.HomeActivity;

import com.batch.android.Batch;
import com.batch.android.BatchURLListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.obvezo.utils.LicenseUtils;
import consent.ConsentDebug;
import consent.ConsentManager;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FileChooserActivity extends HomeActivity implements BatchURLListener, BatchUnlockListener, ConsentManager.ConsentListener {

    /**
     * Stays null until loadAdWithConsent finds R.id.adView, and the lifecycle and redeem methods
     * check it before use.
     */
    private AdView adView;

    @Override
    protected boolean isUnlocked() {
        // The screen counts as unlocked only when LicenseUtils reports PRO; ad-free or receive
        // grants alone do not unlock it.
        return LicenseUtils.isPro(this);
    }

    /**
     * Nothing happens here on a form error, so no banner is loaded from this path.
     */
    @Override
    public void onConsentFormError(String message) {
    }

    @Override
    protected boolean openSettings() {
        // Request code 3 is the one onActivityResult reads.
        startActivityForResult(new Intent(this, SettingsActivity.class), 3);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request is handled; every other request code reaches only super.
        if(requestCode == 3) {
            if(resultCode == RESULT_OK) {
                // Missing extras default to false, so RESULT_OK with no flags set leaves the
                // banner as it is.
                boolean proChanged = data.getBooleanExtra("changed_pro_redeem", false);
                boolean removeAd = data.getBooleanExtra("changed_adfree_redeem", false);
                boolean consentChanged = data.getBooleanExtra("changed_consent", false);
                // Any of the three changes removes the current banner and puts a new, hidden one in
                // its place. A consent change then loads that through requestConsent, because
                // loadAdWithConsent looks the view up again and makes it visible.
                if((proChanged || removeAd || consentChanged) && adView != null) {
                    adView.setVisibility(View.GONE);
                    adView.destroy();
                    adView = ConsentManager.replaceBanner(adView);
                }
                if(consentChanged) {
                    ConsentManager.requestConsent(this, this);
                }
            }
        }
    }

    @Override
    public void loadAdWithConsent(ConsentStatus status) {
        adView = findViewById(R.id.adView);
        if(adView != null) {
            adView.setVisibility(View.VISIBLE);
            // Each test device is registered on the request in turn, the fixed one first and then
            // every id from ConsentDebug, so those devices receive test ads.
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            String[] testDeviceIds = ConsentDebug.getTestDeviceIds();
            for(String testDeviceId : testDeviceIds) {
                requestBuilder.addTestDevice(testDeviceId);
            }
            // The AdMob extra npa=1 asks for non-personalized ads; any other status sends no
            // extra.
            if(status == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest request = requestBuilder.build();
            adView.loadAd(request);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored consent loads the banner at once; the form is shown only when none is stored.
        ConsentManager.requestConsent(this, this);
    }

    @Override
    protected void onDestroy() {
        // Batch is told of the destroy before the banner is released and super runs.
        Batch.onDestroy(this);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both listeners are set before Batch.onStart, so they are in place when Batch starts for
        // this activity.
        Batch.Unlock.setUnlockListener(this);
        Batch.Unlock.setURLListener(this);
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
    }

    @Override
    public void onURLCodeFailed(final String code, final FailReason reason, final CodeErrorInfo errorInfo) {
        // The failure message is built from the reason and error info; the code itself is not
        // shown.
        DialogUtils.showDialog(this, getString(R.string.title_redeem_code_failed), DialogUtils.buildMessage(this, reason, errorInfo));
    }

    @Override
    public void onURLCodeSuccess(final String code, final Offer offer) {
        // Counts the features granted. For example, an offer with ADFREE_VERSION and
        // RECEIVE_VERSION but not PRO gives 2 and the success dialog. An offer with none of the
        // three gives 0 and the unsupported-offer error.
        int rewardedFeatures = 0;

        // PRO implies ad-free, so only PRO is checked on this path. Otherwise ad-free and receive
        // are granted independently, which means rewardedFeatures ends at 0, 1 or 2.
        if(offer.containsFeature("PRO_VERSION")) {
            rewardedFeatures++;
            LicenseUtils.grantPro(this);
            if(adView != null) {
                adView.setVisibility(View.GONE);
                adView.destroy();
            }
        } else {
            if(offer.containsFeature("ADFREE_VERSION")) {
                rewardedFeatures++;
                LicenseUtils.grantAdFree(this);
                if(adView != null) {
                    adView.setVisibility(View.GONE);
                    adView.destroy();
                }
            }

            if(offer.containsFeature("RECEIVE_VERSION")) {
                rewardedFeatures++;
                LicenseUtils.grantReceive(this);
            }
        }

        String message;
        String title;
        // A single granted feature is enough for the success title and the offer's reward_message
        // text.
        if(rewardedFeatures > 0) {
            title = getString(R.string.title_redeem_code_success);
            message = DialogUtils.buildMessage(this, offer, "reward_message");
        } else {
            title = getString(R.string.title_redeem_code_failed);
            message = getString(R.string.error_offer_unsupported);
        }
        DialogUtils.showDialog(this, title, message);
    }

    @Override
    public void onRedeemAutomaticOffer(final Offer offer) {
        // Grants follow the same rules as a URL code, and the count is used the same way; only the
        // dialog titles differ.
        int rewardedFeatures = 0;

        if(offer.containsFeature("PRO_VERSION")) {
            rewardedFeatures++;
            LicenseUtils.grantPro(this);
            if(adView != null) {
                adView.setVisibility(View.GONE);
                adView.destroy();
            }
        } else {
            if(offer.containsFeature("ADFREE_VERSION")) {
                rewardedFeatures++;
                LicenseUtils.grantAdFree(this);
                if(adView != null) {
                    adView.setVisibility(View.GONE);
                    adView.destroy();
                }
            }

            if(offer.containsFeature("RECEIVE_VERSION")) {
                rewardedFeatures++;
                LicenseUtils.grantReceive(this);
            }
        }

        if(rewardedFeatures > 0) {
            DialogUtils.showDialog(this, getString(R.string.title_redeem_automatic_success), DialogUtils.buildMessage(this, offer, "reward_message"));
        } else {
            DialogUtils.showDialog(this, getString(R.string.title_redeem_automatic_failed), getString(R.string.error_offer_unsupported));
        }
    }

    @Override
    public void onURLWithCodeFound(String url) {}
}
