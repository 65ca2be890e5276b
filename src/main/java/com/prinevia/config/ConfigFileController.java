package com.prinevia.config;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.utils.ZLog;

/**
 * The SDK configuration (device, app, tenant, acceptor, login) that a licence key supplies. Nothing
 * in this SDK tells how a licence key is verified, so no key is accepted: hasLicense() stays false
 * and the configuration stays empty.
 */
public class ConfigFileController {
    public static String deviceId;
    public static int appId = -1;
    public static String tenantId;
    public static String acceptor;
    public static String ignoreLoginBefore;
    public static String username;
    public static String password;
    public static String activationId;

    public static void setLicenseKey(byte[] key, boolean force) {
        ZLog.i("ConfigFileController: licence key not accepted", "bytes", key == null ? 0 : key.length, "force", force);
    }

    /**
     * Loads the configuration of the licence; with no accepted licence there is none to load.
     */
    public static void initConfig(Context context) {
        ZLog.i("ConfigFileController: no licensed configuration", "hasLogin", hasLogin());
    }

    public static boolean hasLicense() {
        return false;
    }

    /** True when a licence forces its configured login over a saved token. */
    public static boolean isForce() {
        return false;
    }

    /** A user name or an activation id, as LoginHandler's config login uses them. */
    public static boolean hasLogin() {
        return !TextUtils.isEmpty(username) || !TextUtils.isEmpty(activationId);
    }
}
