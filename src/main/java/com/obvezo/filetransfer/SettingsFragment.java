/*
 * Adds a reset-consent entry to the base settings screen. A click resets consent in
 * ConsentManager, tells the hosting activity through SettingsFragmentListener, and sets
 * "changed_consent" on the shared result so the screen that launched settings reloads its banner.
 * The listener is stored in onAttach and cleared in onDetach, so it is only set while the fragment
 * is attached.
 */
package com.obvezo.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;

import consent.ConsentManager;

public class SettingsFragment extends BasePreferenceFragment {
    private SettingsFragmentListener listener;


    /**
     * Implemented by the hosting activity, which is cast to this type when the fragment attaches.
     */
    public interface SettingsFragmentListener {
        void onResetConsent();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        Preference preference = findPreference("pref_reset_consent");

        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The reset runs before the listener call, so the consent request made by the
                    // activity comes after the reset.
                    ConsentManager.resetConsent();
                    listener.onResetConsent();
                    // Stays on the shared resultIntent, so later results from the base class's
                    // change handler also carry the flag.
                    resultIntent.putExtra("changed_consent", true);
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    return true;
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a message naming it,
            // instead of failing later on a click.
            listener = (SettingsFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SettingsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
