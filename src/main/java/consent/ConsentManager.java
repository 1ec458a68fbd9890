/*
 * Keeps one process-wide instance, built by ConsentBuilder, whose preferences hold the chosen
 * ConsentStatus by its enum name. requestConsent first checks that an instance exists and the
 * activity is not finishing. It then either reports the stored status straight to the listener, or
 * shows a form that cannot be cancelled and stores and reports the answer. resetConsent clears the
 * stored answer so the next request shows the form again. replaceBanner swaps in a fresh hidden
 * banner view.
 */
package consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.obvezo.filetransfer.R;

/**
 * Asks once whether ads may be personalized and keeps the answer in the app's preferences. A
 * stored answer is handed on at once; otherwise a plain form asks, with the privacy link.
 */
public class ConsentManager {
    /**
     * The tests also read and write this key directly, so the stored value must stay the enum
     * name.
     */
    public static final String KEY_CONSENT_STATUS = "consent_status";

    public interface ConsentListener {
        void loadAdWithConsent(ConsentStatus consentStatus);

        void onConsentFormError(String errorDescription);
    }

    /**
     * Replaced by each build call; while it is null, requestConsent reports an error instead of
     * asking.
     */
    private static ConsentManager instance;

    private final SharedPreferences preferences;
    private final String privacyUrl;

    private ConsentManager(Context context, String privacyUrl) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.privacyUrl = privacyUrl;
    }

    /**
     * Builds the shared manager that requestConsent and resetConsent use. The package name and
     * publisher id name the app to an ad network's consent service; the plain form needs neither.
     */
    public static class ConsentBuilder {

        public ConsentBuilder setPackageName(String packageName) {
            return this;
        }

        public ConsentManager build(Context context, String publisherId, String privacyUrl) {
            // The application context is kept so the manager does not hold on to whichever
            // activity called build.
            instance = new ConsentManager(context.getApplicationContext(), privacyUrl);
            return instance;
        }
    }

    public static void requestConsent(Activity activity, ConsentListener listener) {
        // A finishing activity cannot show a dialog, so this case and a missing instance both go
        // to onConsentFormError with the same message.
        if (instance == null || activity.isFinishing()) {
            listener.onConsentFormError(activity.getString(R.string.consent_form_unavailable));
            return;
        }
        String stored = instance.preferences.getString(KEY_CONSENT_STATUS, null);
        if (stored != null) {
            // valueOf turns the stored name back into the enum, matching how choose writes it with
            // name().
            listener.loadAdWithConsent(ConsentStatus.valueOf(stored));
            return;
        }
        AlertDialog form = new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(Html.fromHtml(activity.getString(R.string.consent_message, instance.privacyUrl)))
                .setPositiveButton(R.string.consent_personalized,
                        (dialog, which) -> choose(ConsentStatus.PERSONALIZED, listener))
                .setNegativeButton(R.string.consent_non_personalized,
                        (dialog, which) -> choose(ConsentStatus.NON_PERSONALIZED, listener))
                .setCancelable(false)
                .show();
        // Links in a dialog message are not tappable by default; the movement method makes the
        // privacy link open. The view is looked up after show because the dialog has no content
        // before that.
        TextView message = form.findViewById(android.R.id.message);
        if (message != null) message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void choose(ConsentStatus status, ConsentListener listener) {
        // The answer is stored before the listener hears it, so a listener that asks again at once
        // already finds it.
        instance.preferences.edit().putString(KEY_CONSENT_STATUS, status.name()).apply();
        listener.loadAdWithConsent(status);
    }

    /**
     * Puts a new, hidden banner where a destroyed one stands and returns it, so that the next
     * loadAdWithConsent finds one that can load.
     */
    public static AdView replaceBanner(AdView destroyed) {
        // The new view keeps the old one's id, layout params and child index, so lookups by id and
        // the position in the layout stay the same. It starts GONE, so nothing shows until an ad
        // loads. It is added before the old view is removed, while the index taken from the old
        // view still points to its slot.
        ViewGroup parent = (ViewGroup) destroyed.getParent();
        AdView banner = new AdView(destroyed.getContext(), null);
        banner.setId(destroyed.getId());
        banner.setVisibility(View.GONE);
        parent.addView(banner, parent.indexOfChild(destroyed), destroyed.getLayoutParams());
        parent.removeView(destroyed);
        return banner;
    }

    public static void resetConsent() {
        // After this, the next requestConsent finds no stored name and shows the form, which the
        // settings tests rely on.
        instance.preferences.edit().remove(KEY_CONSENT_STATUS).apply();
    }
}
