/*
 * Reads and writes string, int and boolean values in one private preferences file. It also defines
 * the shared keys the app uses for the first-run, activation and full-scan flags.
 */
package com.pellera.antivirus.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {
    private static final String PREF_FILE = "PREF";
    public static final String PREF_FIRST_TIME = "first_time";
    public static final String PREF_ACTIVATED = "activated";
    public static final String PREF_FULLY_SCANNED = "fully_scanned";
    /**
     * Every setter uses apply(), which updates the in-memory values at once and writes to disk in
     * the background, so a read made right after already sees the new value.
     */
    public static void setSharedPreferenceString(Context context, String tag, String string) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(tag, string);
        editor.apply();
    }
    public static void setSharedPreferenceInt(Context context, String tag, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(tag, value);
        editor.apply();
    }

    public static void setSharedPreferenceBoolean(Context context, String tag, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(tag, value);
        editor.apply();
    }

    public static String getSharedPreferenceString(Context context, String tag, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return sp.getString(tag, defaultValue);
    }

    public static int getSharedPreferenceInt(Context context, String tag, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return sp.getInt(tag, defaultValue);
    }

    /**
     * Returns defaultValue when the key was never written; PREF_ACTIVATED read with false stays
     * false on a fresh install.
     */
    public static boolean getSharedPreferenceBoolean(Context context, String tag, boolean defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(tag, defaultValue);
    }

}
