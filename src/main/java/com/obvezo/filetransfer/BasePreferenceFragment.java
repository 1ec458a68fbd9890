/*
 * Builds the settings screen from the preferences XML, keeps the service-name entry's summary
 * showing its stored value, and marks the hosting activity's result OK whenever a preference
 * changes. The change listener is registered in onResume and removed in onPause, so edits made
 * while paused never reach onSharedPreferenceChanged. resultIntent is created in
 * onCreatePreferences and shared with subclasses, which add extras to it before it goes back to
 * the caller.
 */
package com.obvezo.filetransfer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import discovery.NetUtils;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Passed to setResult on every change, so extras a subclass puts on it stay attached to each
     * later result.
     */
    protected Intent resultIntent;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.preferences);

        Preference preference = findPreference("pref_service_name");
        if (preference != null) {
            // With nothing stored yet, the summary shows the device name, the same default used
            // when the value changes.
            String serviceName = getPreferenceManager().getSharedPreferences()
                    .getString("pref_service_name", NetUtils.deviceName());
            preference.setSummary(serviceName);
        }

        resultIntent = new Intent();
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_service_name")) {
            Preference connectionPref = findPreference(key);
            connectionPref.setSummary(sharedPreferences.getString(key, NetUtils.deviceName()));
        }

        // Runs for any key, not only the service name, so the caller gets RESULT_OK after any
        // preference edit.
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }
}
