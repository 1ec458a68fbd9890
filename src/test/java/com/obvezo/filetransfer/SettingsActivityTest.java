/*
 * Checks the settings screen: the service name is stored trimmed and shows the device name as its
 * summary when blank, and resetting consent removes the stored status, shows the consent dialog
 * and reports the change to the caller. Consent is stored through MainActivityTest before each
 * screen opens.
 */
package com.obvezo.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import consent.ConsentManager;
import discovery.NetUtils;

/** The settings screen: the service name rules and resetting consent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The preference fragment that SettingsActivity places in settings_container.
     */
    private static PreferenceFragmentCompat settings(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void serviceNameIsTrimmedAndFallsBackToTheDeviceName() {
        MainActivityTest.storeConsent(ConsentStatus.PERSONALIZED);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        EditTextPreference name = settings(activity).findPreference("pref_service_name");
        SharedPreferences preferences = name.getSharedPreferences();
        assertEquals(NetUtils.deviceName(), name.getSummary());

        // Surrounding spaces are dropped before the value is stored and shown.
        name.setText("  Office Mac  ");
        assertEquals("Office Mac", preferences.getString("pref_service_name", null));
        assertEquals("Office Mac", name.getSummary());

        // A name of only spaces removes the key entirely, and the summary goes back to
        // NetUtils.deviceName().
        name.setText("   ");
        assertFalse(preferences.contains("pref_service_name"));
        assertEquals(NetUtils.deviceName(), name.getSummary());
    }

    @Test
    public void resetConsentForgetsItAndAsksAgain() {
        MainActivityTest.storeConsent(ConsentStatus.NON_PERSONALIZED);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // After the click, the stored status is gone, one dialog is shown, and the result
        // RESULT_OK carries changed_consent set to true.
        settings(activity).findPreference("pref_reset_consent").performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(ConsentManager.KEY_CONSENT_STATUS));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("changed_consent", false));
        // Answering false in the dialog leaves the banner set for non-personalized ads.
        MainActivityTest.answerConsent(false);
        assertTrue(MainActivityTest.nonPersonalized(MainActivityTest.banner(activity)));
    }
}
