/*
 * Drives FileChooserActivity under Robolectric through offer redemption, licence checks and
 * consent. Each test starts the activity with no consent stored and answers the form
 * non-personalized, so the banner has loaded before the test acts. Dialogs are then inspected
 * through ShadowDialog, and started services and activities through the activity's shadow. Several
 * helpers come from MainActivityTest, so those helpers must stay visible within the package.
 */
package com.obvezo.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.obvezo.protocol.SharingManager;
import com.obvezo.utils.LicenseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import consent.ConsentManager;

import java.util.Collections;
import java.util.Set;

/** The other version's home screen joined to HomeActivity: offers, licence and consent. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    /**
     * Builds an offer that grants the named features and carries "Enjoy" under reward_message, the
     * text the success dialog is expected to show.
     */
    private static Offer offer(String... features) {
        return new Offer(Set.of(features), Collections.singletonMap("reward_message", "Enjoy"));
    }

    /**
     * Reads the title text shown by an AppCompat alert, looked up by its title view id.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Started with no consent stored: the form is answered so the banner loads. */
    private static FileChooserActivity start() {
        FileChooserActivity activity = Robolectric.setupActivity(FileChooserActivity.class);
        // The consent form is the latest dialog right after setup, so answering it here stores
        // NON_PERSONALIZED and loads the banner.
        MainActivityTest.answerConsent(false);
        return activity;
    }

    @Test
    public void withoutALicenceReceiveAsksToUpgrade() {
        FileChooserActivity activity = start();
        activity.findViewById(R.id.receiveButton).performClick();
        // The upgrade fragment is found by its tag, and opening it must not set the pro flag.
        assertNotNull(MainActivityTest.dialog(activity, "upgrade"));
        assertFalse(LicenseUtils.isPro(activity));
    }

    @Test
    public void redeemedProCodeUnlocksReceivingAndRemovesTheBanner() {
        FileChooserActivity activity = start();
        // The banner is visible because start answered consent; the pro redemption must then hide
        // it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        activity.onURLCodeSuccess("CODE", offer("PRO_VERSION"));
        assertTrue(LicenseUtils.isPro(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(activity.getString(R.string.title_redeem_code_success), title(ShadowDialog.getLatestDialog()));
        assertEquals("Enjoy", MainActivityTest.message(ShadowDialog.getLatestDialog()));

        activity.findViewById(R.id.receiveButton).performClick();
        // Once pro is granted, the receive button starts the sharing service and then the receive
        // screen, and both are checked.
        assertEquals(SharingManager.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(ReceiveFilesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void automaticProOfferGrantsPro() {
        FileChooserActivity activity = start();
        activity.onRedeemAutomaticOffer(offer("PRO_VERSION"));
        assertTrue(LicenseUtils.isPro(activity));
        assertEquals(activity.getString(R.string.title_redeem_automatic_success), title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void adFreeAndReceiveOffersGrantTheirRightsAndOthersFail() {
        FileChooserActivity activity = start();
        // One offer carries two features, so a single redemption must set both flags while pro
        // stays off.
        activity.onURLCodeSuccess("CODE", offer("ADFREE_VERSION", "RECEIVE_VERSION"));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("license_adfree", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("license_receive", false));
        assertFalse(LicenseUtils.isPro(activity));

        // An offer with only unknown features is reported as a failed code with the
        // unsupported-offer message.
        activity.onURLCodeSuccess("CODE", offer("SOMETHING_ELSE"));
        assertEquals(activity.getString(R.string.title_redeem_code_failed), title(ShadowDialog.getLatestDialog()));
        assertEquals(activity.getString(R.string.error_offer_unsupported), MainActivityTest.message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void failedCodeShowsItsReason() {
        FileChooserActivity activity = start();
        // Null error info is accepted, because only the reason decides the message.
        activity.onURLCodeFailed("CODE", FailReason.INVALID_CODE, null);
        assertEquals(activity.getString(R.string.title_redeem_code_failed), title(ShadowDialog.getLatestDialog()));
        assertEquals(activity.getString(R.string.error_code_invalid), MainActivityTest.message(ShadowDialog.getLatestDialog()));
        assertFalse(LicenseUtils.isPro(activity));
    }

    @Test
    public void consentAskedOnStartOnlyWhenNoneIsStoredAndAgainAfterSettings() {
        FileChooserActivity activity = start();
        // The one shown dialog is the consent form from start. A second activity launched
        // afterwards finds the stored answer, loads its banner and shows no new dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNotNull(MainActivityTest.banner(Robolectric.setupActivity(FileChooserActivity.class)));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Consent is reset before the result arrives, as the settings screen would do. The
        // changed_consent extra then makes the activity hide the banner and ask again.
        ConsentManager.resetConsent();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("changed_consent", true));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Answering personalized this time must still load a banner on the same activity.
        MainActivityTest.answerConsent(true);
        assertNotNull(MainActivityTest.banner(activity));
    }
}
