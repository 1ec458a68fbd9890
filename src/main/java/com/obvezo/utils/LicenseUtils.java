/*
 * Records licence rights as boolean flags in the default shared preferences. The grants here only
 * ever set a flag to true, and nothing here clears one.
 */
package com.obvezo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The rights that redeemed offers grant, kept in the app's preferences. */
public abstract class LicenseUtils {

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isPro(Context context) {
        // Defaults to false, so a fresh install is unlicensed until grantPro runs.
        return preferences(context).getBoolean("license_pro", false);
    }

    public static void grantPro(Context context) {
        // apply writes to disk later, but the in-memory preferences change at once, so an isPro
        // call right after already sees true.
        preferences(context).edit().putBoolean("license_pro", true).apply();
    }

    public static void grantAdFree(Context context) {
        preferences(context).edit().putBoolean("license_adfree", true).apply();
    }

    public static void grantReceive(Context context) {
        preferences(context).edit().putBoolean("license_receive", true).apply();
    }
}
