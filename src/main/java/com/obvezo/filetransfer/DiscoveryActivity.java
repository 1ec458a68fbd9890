/*
 * Adds a consent-aware banner ad to the inherited send-progress screen. onCreate asks
 * ConsentManager for consent with this activity as the listener, and loadAdWithConsent then finds
 * the banner view, shows it and loads a request. The banner's pause, resume and destroy follow the
 * activity's lifecycle. Each of these steps is skipped while adView is null, as it is before
 * loadAdWithConsent has run or when the layout has no view with that id.
 */
package com.obvezo.filetransfer;

import android.os.Bundle;
import android.view.View;

import consent.ConsentManager;
import app.sharing.SendProgressActivity;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class DiscoveryActivity extends SendProgressActivity implements ConsentManager.ConsentListener {
    private AdView adView;

    @Override
    protected boolean isPaidVersion() {
        // Reports this build as the unpaid one to the inherited screen.
        return false;
    }

    @Override
    public void loadAdWithConsent(ConsentStatus consentStatus) {
        // The view is looked up on each call, so a later consent callback picks up whichever
        // banner the layout holds at that time.
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            AdRequest.Builder builder = new AdRequest.Builder();
            // For NON_PERSONALIZED, the AdMob adapter gets the extra "npa" set to "1" so the
            // request asks for non-personalized ads; any other status sends a plain request.
            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

            }
            adView.loadAd(builder.build());
        }
    }

    /**
     * Consent form errors are ignored here.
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
