/*
 * Settings screen with a consent-aware banner ad. It also acts as SettingsFragment's listener, so
 * a consent reset from the fragment swaps the banner and asks for consent again. The first request
 * happens in onCreate, and ConsentManager answers through loadAdWithConsent, which finds the
 * banner and loads a request. The banner's lifecycle follows the activity, with null checks for
 * the time before the first load.
 */
package com.obvezo.filetransfer;

import android.os.Bundle;
import android.view.View;

import consent.ConsentManager;
import app.sharing.BasePreferenceActivity;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingsActivity extends BasePreferenceActivity implements SettingsFragment.SettingsFragmentListener,
        ConsentManager.ConsentListener {
    /**
     * Set only by loadAdWithConsent and replaced in onResetConsent, so it is null until consent
     * has first been answered.
     */
    private AdView adView;

    @Override
    public void loadAdWithConsent(ConsentStatus consentStatus) {
        // Looked up again on each call, so after onResetConsent the replacement banner is the one
        // found and loaded.
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            AdRequest.Builder builder = new AdRequest.Builder();
            // NON_PERSONALIZED adds the extra "npa" set to "1" so AdMob serves non-personalized
            // ads; other statuses send a plain request.
            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

            }
            adView.loadAd(builder.build());
        }
    }

    @Override
    public void onConsentFormError(String errorDescription) {
    }

    /**
     * Called by the reset-consent preference after ConsentManager.resetConsent(). The banner
     * loaded under the old status is replaced by a new one before consent is asked for again.
     */
    @Override
    public void onResetConsent() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.destroy();
            adView = ConsentManager.replaceBanner(adView);
        }
        // Runs even when no banner was loaded yet, so consent is always asked for again after a
        // reset.
        ConsentManager.requestConsent(this, this);
    }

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
