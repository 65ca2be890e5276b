/*
 * Declares natives served by the library that Zcloud loads, and answers two whitelist checks with
 * 1 or 0. Its static block calls Zcloud.no_op_load, so the first use of any Zips member
 * initializes Zcloud and loads that library.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.SignatureHelper;
import com.prinevia.zdetection.utils.ZLog;

public class Zips {
    public static native byte []scanApk(String path);

    public static native void zantiScanStarted();

    public static native void zantiScanStopped();

    public static native void runSslChecks();

    public static native void startDetection();

    public static native void stopDetection();

    public static native int isDetectionRunning();

    public static native int isFileOnBlacklist(String path);

    public static native int isFileOnWhitelist(String path);

    public static native long getNetworkCounter(int type);

    public static native long getAppsCounter(int type);

    public static native long getDeviceCounter(int type);

    static {
        Zcloud.no_op_load();
    }

    /**
     * Returns 1 when SignatureHelper whitelists the package name and 0 otherwise. validateUser
     * does the same for a uid.
     */
    public static int validateProcess(String name) {
        boolean bWhitelisted = SignatureHelper.instance.isPackageWhitelisted(name);

        ZLog.i("validatingProcess", "process", name, "isSafe", bWhitelisted);
        return (bWhitelisted) ? 1 : 0;
    }

    public static int validateUser(int user_id) {
        boolean bWhitelisted = SignatureHelper.instance.isUidWhitelisted(user_id);

        ZLog.i("validatingUser", "uid", user_id, "isSafe", bWhitelisted);
        return (bWhitelisted) ? 1 : 0;
    }
}
