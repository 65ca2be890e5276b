/*
 * Keeps named statistics as longs, strings and booleans in the private "zcore_stats" preferences
 * file, fetched from the application context on every access. Setters write through applyEdit, and
 * getters fall back to 0, "" or a caller default; incStat combines the two as a read followed by a
 * write. Formatting helpers turn stored times and large counts into display strings, and the
 * scan-count getters log the request and return counters read from Zips. Change listeners attach
 * to the same preferences file.
 */
package com.prinevia.zdetection.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zips;

import java.util.Date;

/**
 * Class that stores the application statistics in a separate preferences file.
 */
public class ZipsStatistics {
    // Statistic keys
    public static final String STAT_DETECTION_START = "STAT_DETECTION_START";
    /**
     * Each key's string equals its constant name and serves directly as the preference key, so
     * changing a string leaves values stored under the old key unread.
     */
    public static final String STAT_DETECTION_STOP = "STAT_DETECTION_STOP";

    public static final String STAT_WIFI_CONNECTED= "STAT_WIFI_CONNECTED";
    public static final String STAT_WIFI_DISCONNECTED= "STAT_WIFI_DISCONNECTED";
    public static final String STAT_WIFI_FORCE_DISCONNECT = "STAT_WIFI_FORCE_DISCONNECT";
    public static final String STAT_MALWARE_START = "STAT_MALWARE_START";
    public static final String STAT_MALWARE_DATE = "STAT_MALWARE_DATE";

    public static final String STAT_CUSTOMER_NAME = "STAT_CUSTOMER_NAME";
    public static final String STAT_PRIVACY_NAME = "STAT_PRIVACY_NAME";
    public static final String STAT_LOGIN_DATE = "STAT_LOGIN_DATE";
    public static final String STAT_PRIVACY_DOWNLOAD_DATE = "STAT_PRIVACY_DOWNLOAD_DATE";
    public static final String STAT_TRM_DOWNLOAD_DATE = "STAT_TRM_DOWNLOAD_DATE";
    public static final String STAT_Z9_DOWNLOAD_DATE = "STAT_Z9_DOWNLOAD_DATE";
    public static final String STAT_ZBLB_DOWNLOAD_COUNT = "STAT_ZBLB_DOWNLOAD_COUNT";
    public static final String STAT_ZBLB_DOWNLOAD_DATE = "STAT_ZBLB_DOWNLOAD_DATE";
    public static final String STAT_WHITELIST_DOWNLOAD_DATE = "STAT_WHITELIST_DOWNLOAD_DATE";

    public static final String STAT_PUSH_TOKEN_REGISTERED = "STAT_PUSH_TOKEN_REGISTERED";

    public static final String STAT_CURRENT_ACCEPTOR = "STAT_CURRENT_ACCEPTOR";

    public static final String STAT_DEBUG_LOG = "STAT_DEBUG_LOG";

    public static final String STAT_DANGERZONE_ENABLED = "STAT_DANGERZONE_ENABLED";

    public static final String STAT_ROGUE_WIFI_BSSID = "STAT_ROGUE_WIFI_BSSID";

    // Get the preferences
    private static SharedPreferences getPrefs() {
        // Looked up on every call rather than cached, so every stat method depends on
        // ZDetectionInternal.getAppContext returning a usable context.
        return ZDetectionInternal.getAppContext().getSharedPreferences("zcore_stats", Context.MODE_PRIVATE);
    }

    // Applies asynchronously, falls back to commit on failure
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void applyEdit(final SharedPreferences.Editor editor){
        // apply writes to disk in the background and updates the in-memory values at once. commit,
        // used only if apply throws, writes synchronously on the calling thread.
        try {
            editor.apply();
        } catch (final Exception e) {
            editor.commit();
        }
    }

    private static void log(final String msg) {
        ZLog.i("ZipsStatistics: " + msg);
    }

    public static void addListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Android holds these listeners weakly, so the caller must keep its own reference for
        // callbacks to keep arriving, and must pass the same object to removeListener.
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Converts the given time to a reasonable string.
     */
    public static String formatDate(final Context context, final long time) {
        try {
            final Date date = new Date(time);
            // Produces a locale-aware medium date and time joined by a space. Any failure is
            // logged at info level and shown as "?".
            return DateFormat.getMediumDateFormat(context).format(date) + " " +
                    DateFormat.getTimeFormat(context).format(date);
        } catch (final Exception e) {
            ZLog.infoException("Error creating date string from " + time, e);
            return "?";
        }
    }

    /**
     * Formats the given date for simple statistics.
     */
    public static String formatDateStatistic(final Context context, final String key) {
        final long date = getLStat(key);
        // A missing stat reads as 0, so zero or negative times show as an empty string instead of
        // a 1970 date.
        return (date > 0) ? formatDate(context, date) : "";
    }

    /**
     * Formats long numbers into smaller strings, for display space.
     * Values below 1000 are returned unchanged, larger values get a metric
     * postfix (k, M, G, T, P, E) with at most one decimal place.
     */
    public static String formatLong(final long value) {
        // Negating Long.MIN_VALUE overflows back to itself, so the next value up is formatted
        // instead; both give "-9.2E".
        if (value == Long.MIN_VALUE) {
            return formatLong(Long.MIN_VALUE + 1);
        }
        if (value < 0) {
            return "-" + formatLong(-value);
        }
        if (value < 1000) {
            return Long.toString(value);
        }

        String postfix = "";        // default to just returning a number
        long div = 1;               // default to no division

        // Picks the largest power of 1000 not above the value; for example, 1,500,000 selects div
        // 1,000,000 and "M".
        if (value >= 1000000000000000000L) {
            div = 1000000000000000000L;
            postfix = "E";
        } else if (value >= 1000000000000000L) {
            div = 1000000000000000L;
            postfix = "P";
        } else if (value >= 1000000000000L) {
            div = 1000000000000L;
            postfix = "T";
        } else if (value >= 1000000000L) {
            div = 1000000000L;
            postfix = "G";
        } else if (value >= 1000000L) {
            div = 1000000L;
            postfix = "M";
        } else if (value >= 1000L) {
            div = 1000L;
            postfix = "k";
        }

        // value in tenths of the unit
        long tenths = value / (div / 10L);
        // One decimal is kept only below ten units and only when it is non-zero. Digits are
        // truncated, not rounded: 1500 gives tenths 15 and "1.5k", 2000 gives 20 and "2k", and
        // 12345 gives 123 and "12k".
        boolean keepDecimal = tenths < 100L;
        if (keepDecimal) {
            keepDecimal = tenths % 10L != 0;
        }

        // Dividing by 10.0 produces the decimal form, while long division drops the fraction for
        // whole or large values.
        return keepDecimal ? tenths / 10.0 + postfix : tenths / 10L + postfix;
    }

    /** Returns the stat. */
    public static boolean getBooleanStat(final String what, final boolean initValue) {
        return getPrefs().getBoolean(what, initValue);
    }

    public static long getDeviceScanCount(final int riskType) {
        log("getDeviceScanCount(" + riskType + ")");
        return Zips.getDeviceCounter(riskType);
    }

    /** Returns the long stat. 0 if missing */
    public static long getLStat(final String what) {
        // A never-set stat and a stored 0 both read as 0.
        return getPrefs().getLong(what, 0);
    }

    public static long getMalwareScanCount(final int riskType) {
        log("getMalwareScanCount(" + riskType + ")");
        return Zips.getAppsCounter(riskType);
    }

    public static long getNetworkScanCount(final int riskType) {
        log("getNetworkScanCount(" + riskType + ")");
        return Zips.getNetworkCounter(riskType);
    }

    public static long getScanTotal() {
        log("getScanTotal()");
        // Each counter is queried with risk type 7, so the total equals the three per-category
        // getters called with 7, though only one log line is written.
        return Zips.getNetworkCounter(7) + Zips.getAppsCounter(7) + Zips.getDeviceCounter(7);
    }

    /** Returns the stat. */
    public static String getStat(final String what) {
        // Missing keys read as "". A key stored as a long or boolean makes getString throw
        // ClassCastException, so each key must keep one type.
        return getPrefs().getString(what, "");
    }

    /** Increments the counter by the given amount */
    public static void incStat(final String what, final long inc) {
        log("incStat: " + what + " value:" + inc);
        // The write goes through setStat, and apply updates memory at once, so a missing key
        // incremented by 3 reads back as 3 right away. A negative inc decrements the stat.
        setStat(what, getLStat(what) + inc);
    }

    /**
     * Used only as the parameter type of logEvent, whose body ignores it.
     */
    public enum BuildType {RELEASE, DEBUG}

    /**
     * Does nothing.
     */
    public static void logEvent(final BuildType buildType, final String s) {}

    public static void removeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Stores the value as a boolean */
    public static void setBooleanStat(final String what, final boolean value) {
        log("setBooleanStat: " + what + " value:" + value);
        // Stored through applyEdit, so the call returns before the value reaches disk.
        applyEdit(getPrefs().edit().putBoolean(what, value));
    }

    /** Stores the value */
    public static void setStat(final String what, final long value) {
        log("setStat: " + what + " value:" + value);
        applyEdit(getPrefs().edit().putLong(what, value));
    }

    /** Stores the value */
    public static void setStat(final String what, final String value) {
        log("setStat: " + what + " value:" + value);
        applyEdit(getPrefs().edit().putString(what, value));
    }
}
