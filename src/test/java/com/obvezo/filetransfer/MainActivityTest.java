/*
 * Robolectric tests for the home screen, plus shared helpers that FileChooserActivityTest also
 * calls. Robolectric starts each test with fresh shared preferences and no shown dialogs, so no
 * consent is stored unless a test calls storeConsent first. Storing consent up front skips the
 * form, so the test can reach the buttons and menu directly. Dialog fragments are added through
 * pending transactions, so the helpers idle the main looper before looking one up or after a
 * click.
 */
package com.obvezo.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.obvezo.protocol.SharingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import consent.ConsentManager;

/** The home screen and what its buttons, menu and back key open, with consent and banners. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idling runs the pending transaction that adds the shown DialogFragment; without it the
        // tag lookup finds nothing and getDialog fails on null.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Null means no ad request has been made yet, which the tests rely on before consent is
     * answered.
     */
    static AdRequest banner(Activity activity) {
        return ((AdView) activity.findViewById(R.id.adView)).getAdRequest();
    }

    /**
     * A non-personalized request carries npa set to "1" in the AdMob adapter extras; a request
     * without those extras counts as personalized.
     */
    static boolean nonPersonalized(AdRequest request) {
        return request.getNetworkExtrasBundle(AdMobAdapter.class) != null
                && "1".equals(request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    /** Answers the consent form that is showing: personalized ads or not. */
    static void answerConsent(boolean personalized) {
        // The form is taken to be the latest dialog. The positive button means personalized and
        // the negative one non-personalized, as in ConsentManager's form. Idling afterwards lets
        // any posted work from the answer, such as loading the banner, run.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        form.getButton(personalized ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void storeConsent(ConsentStatus status) {
        // The enum name is stored under the manager's key, the same form choose writes, so
        // requestConsent finds it and skips the form.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ConsentManager.KEY_CONSENT_STATUS, status.name()).commit();
    }

    @Test
    public void startShowsTheButtonsAsksConsentOnceAndLoadsTheBanner() {
        // The ad configuration's first test device id must match the one ConsentDebug supplies.
        assertEquals("B3EEABB8EE11C2BE770B684D95219ECB", MobileAds.getRequestConfiguration().getTestDeviceIds()[0]);
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Send", ((Button) first.findViewById(R.id.sendButton)).getText().toString());
        assertEquals("Receive", ((Button) first.findViewById(R.id.receiveButton)).getText().toString());
        assertEquals("Downloads", ((Button) first.findViewById(R.id.downloadsButton)).getText().toString());
        // No banner request exists until the consent form is answered.
        assertNull(banner(first));
        answerConsent(false);
        assertTrue(nonPersonalized(banner(first)));

        // A second activity finds the stored answer, so the count of shown dialogs stays at one
        // and its banner still loads non-personalized.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(nonPersonalized(banner(next)));
    }

    @Test
    public void consentRules() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        answerConsent(true);
        assertFalse(nonPersonalized(banner(activity)));

        AtomicReference<Object> told = new AtomicReference<>();
        ConsentManager.ConsentListener listener = new ConsentManager.ConsentListener() {
            public void loadAdWithConsent(ConsentStatus status) { told.set(status); }
            public void onConsentFormError(String error) { told.set(error); }
        };
        // With an answer stored, requestConsent reports it to the listener straight away, without
        // a dialog.
        ConsentManager.requestConsent(activity, listener);
        assertEquals(ConsentStatus.PERSONALIZED, told.get());

        ConsentManager.resetConsent();
        told.set(null);
        ConsentManager.requestConsent(activity, listener);
        // After a reset the listener hears nothing until the new form is answered; that form is
        // the second dialog shown in this test.
        assertNull(told.get());
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        activity.finish();
        // A finishing activity makes requestConsent report the unavailable-form message instead of
        // showing anything.
        ConsentManager.requestConsent(activity, listener);
        assertEquals(activity.getString(R.string.consent_form_unavailable), told.get());
    }

    /**
     * Clicks send, then taps the given row of the send-type dialog found by its tag: 0 is files, 1
     * a folder and 2 the clipboard, in SendType order.
     */
    private static void sendType(MainActivity activity, int index) {
        activity.findViewById(R.id.sendButton).performClick();
        dialog(activity, "send_types").getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sendOpensThePickersOrSendsTheClipboard() {
        storeConsent(ConsentStatus.PERSONALIZED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        sendType(activity, 0);
        // Files use the single-document picker, and the picked URI comes back as the result data.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri picked = Uri.parse("content://documents/document/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent discovery = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscoveryActivity.class.getName(), discovery.getComponent().getClassName());
        // The discovery screen receives the picked URIs as a serializable list under FILES.
        assertEquals(picked, ((java.util.List<?>) discovery.getSerializableExtra("FILES")).get(0));

        sendType(activity, 1);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // A folder is picked with the tree picker and passed on under FOLDER in the same list
        // form.
        assertEquals(picked, ((java.util.List<?>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("FOLDER")).get(0));

        // Clearing the queue keeps an earlier start from being mistaken for one caused by the
        // clipboard choice; an empty clipboard must only show a toast.
        shadowOf(activity).clearNextStartedActivities();
        sendType(activity, 2);
        assertEquals(activity.getString(R.string.clipboard_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "copied text"));
        sendType(activity, 2);
        // With text on the clipboard, the next started activity carries that text under CLIPBOARD.
        assertEquals("copied text", shadowOf(activity).getNextStartedActivity().getStringExtra("CLIPBOARD"));
    }

    @Test
    public void receiveIsLockedBehindTheUpgradeDialog() {
        storeConsent(ConsentStatus.PERSONALIZED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.receiveButton).performClick();
        AlertDialog upgrade = dialog(activity, "upgrade");
        assertEquals(activity.getString(R.string.how_to_upgrade_to_share), message(upgrade));
        // Either no service starts, or the one that does is not the sharing service.
        assertTrue(shadowOf(activity).getNextStartedService() == null
                || !SharingManager.class.getName().equals(shadowOf(activity).getNextStartedService().getComponent().getClassName()));

        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The upgrade button opens the store page for the app's own package.
        assertEquals("market://details?id=com.obvezo.filetransfer", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadsOpensTheDownloadsViewOrShowsAnError() {
        storeConsent(ConsentStatus.PERSONALIZED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.downloadsButton).performClick();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        // With activity checking on, an intent that no activity resolves fails to start. The
        // second press therefore takes the error path and shows the error_messages dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.downloadsButton).performClick();
        assertEquals(activity.getString(R.string.download_folder_unavailable), message(dialog(activity, "error_messages")));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        storeConsent(ConsentStatus.PERSONALIZED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        // The test build's version name gives "Version 1.0".
        assertEquals("Version 1.0", message(dialog(activity, "about")));
    }

    @Test
    public void settingsOpenAndAResetConsentAsksAgainOnReturn() {
        storeConsent(ConsentStatus.PERSONALIZED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Consent was stored before start, so no form has been shown yet.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        ConsentManager.resetConsent();
        // The changed_consent extra on an OK result makes the activity ask again. Since the reset
        // removed the answer, the form appears and no banner has loaded.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("changed_consent", true));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(banner(activity));
        answerConsent(false);
        assertTrue(nonPersonalized(banner(activity)));
    }

    @Test
    public void backTwiceToExitUnlessTheWarningIsOff() {
        storeConsent(ConsentStatus.PERSONALIZED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The first back press only shows a warning toast, and a second one finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // With pref_warn_exit off, a single back press finishes a fresh activity.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_warn_exit", false).commit();
        MainActivity quiet = Robolectric.setupActivity(MainActivity.class);
        quiet.onBackPressed();
        assertTrue(quiet.isFinishing());
    }

    @Test
    public void otherScreensLoadTheirBannerWithTheConsentStatus() {
        storeConsent(ConsentStatus.NON_PERSONALIZED);
        // The discovery screen is set up while a sender from Network.startSender runs. That sender
        // is destroyed before the receive screen is bound to a fresh sharing service.
        Network.useLoopback();
        com.obvezo.protocol.SendingManager sender = Network.startSender();
        assertTrue(nonPersonalized(banner(Robolectric.setupActivity(DiscoveryActivity.class))));
        sender.onDestroy();
        Network.bindTo(Robolectric.buildService(SharingManager.class).create().get(), new Intent());
        assertTrue(nonPersonalized(banner(Robolectric.setupActivity(ReceiveFilesActivity.class))));
        // All three screens must load a non-personalized banner from the answer stored before they
        // start.
        assertTrue(nonPersonalized(banner(Robolectric.setupActivity(SettingsActivity.class))));
    }
}
