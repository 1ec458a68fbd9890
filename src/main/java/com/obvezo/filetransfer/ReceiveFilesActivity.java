/*
 * Adds a consent-aware banner ad to the inherited receiving screen. onCreate requests consent with
 * this activity as the listener, and ConsentManager answers through loadAdWithConsent, which shows
 * the banner and loads a request. Pause, resume and destroy are passed on to the banner, and each
 * is skipped while adView is still null.
 */
package com.obvezo.filetransfer;

import android.os.Bundle;
import android.view.View;

import consent.ConsentManager;
import app.sharing.BaseSharingActivity;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ReceiveFilesActivity extends BaseSharingActivity implements ConsentManager.ConsentListener {
    private AdView adView;

    @Override
    public void loadAdWithConsent(ConsentStatus consentStatus) {
        // If the layout has no adView, nothing is shown or loaded, and the lifecycle methods stay
        // no-ops.
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            AdRequest.Builder builder = new AdRequest.Builder();
            // NON_PERSONALIZED adds the extra "npa" set to "1" for the AdMob adapter; other
            // statuses send a plain request.
            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

            }
            adView.loadAd(builder.build());
        }
    }

    /**
     * Consent form errors are ignored.
     */
    @Override
    public void onConsentFormError(String errorDescription) {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConsentManager.requestConsent(this, this);
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before super.onDestroy tears down the activity.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();

    }

}
