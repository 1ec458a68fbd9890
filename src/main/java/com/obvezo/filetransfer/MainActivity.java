/*
 * Home screen with a consent-aware banner ad that is reloaded when consent changes in settings.
 * onCreate requests consent, and the loadAdWithConsent callback finds the banner and loads a
 * personalized or non-personalized request. Settings opens through an activity-result launcher.
 * When settings returns RESULT_OK with "changed_consent" set, the old banner is replaced and
 * consent is requested again, which leads to a fresh load. The banner's pause, resume and destroy
 * follow the activity, and the null checks cover the time before the first load.
 */
package com.obvezo.filetransfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import consent.ConsentManager;
import app.sharing.HomeActivity;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends HomeActivity implements ConsentManager.ConsentListener {
    private AdView adView;

    /**
     * Registered in a field initializer, which runs before the activity starts;
     * registerForActivityResult has to be called before then.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onSettingsResult);

    private void onSettingsResult(ActivityResult result) {
        Intent intent = result.getData();
        // BasePreferenceFragment sets RESULT_OK on any preference change, and SettingsFragment
        // adds the changed_consent extra when consent is reset.
        if (result.getResultCode() == RESULT_OK) {
            // A result without data or without the flag, such as one from a service name edit,
            // leaves the current banner in place.
            if (intent != null && intent.getBooleanExtra("changed_consent", false)) {
                // The banner loaded under the old consent status is hidden, destroyed and replaced.
                // The next loadAdWithConsent looks the new one up and sends a new request.
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                    adView.destroy();
                    adView = ConsentManager.replaceBanner(adView);
                }
                ConsentManager.requestConsent(this, this);
            }
        }
    }

    @Override
    protected boolean isUnlocked() {
        // Reports the home screen as locked to the inherited code.
        return false;
    }

    @Override
    public void loadAdWithConsent(ConsentStatus consentStatus) {
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            AdRequest.Builder builder = new AdRequest.Builder();
            // For NON_PERSONALIZED, the extra "npa" set to "1" asks AdMob for non-personalized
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

    @Override
    protected boolean openSettings() {
        // Launching through settingsLauncher instead of startActivity is what sends the settings
        // result to onSettingsResult.
        Intent intent = new Intent(this, SettingsActivity.class);
        settingsLauncher.launch(intent);
        return true;
    }

    /** Called when the activity is first created. */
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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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
