package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The unique device id the SDK logs in with, kept in the "zcore_unique_id" preferences.
 */
public class ZCoreUniqueIdCommand {
    private static final String PREFS = "zcore_unique_id";

    public static void setUniqueDeviceId(Context context, String deviceId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("id", deviceId).commit();
    }

    /**
     * The stored id; without one, the ANDROID_ID (or a random id where there is none) is stored and
     * returned.
     */
    public String getUniqueDeviceId(Context context) {
        String id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("id", null);
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            setUniqueDeviceId(context, id);
        }
        return id;
    }

    /**
     * The IMEI, or null when there is no phone or the app may not read it.
     */
    public String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }
}
