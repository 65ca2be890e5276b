/*
 * A static facade that apps call for the licence, state callbacks, detection, malware scans, SSL
 * checks and DangerZone. Each of these delegates to ConfigFileController, ZDetectionInternal or
 * DangerZoneManager. Each detect method starts detection for one severity or one threat type with
 * a ThreatCallback, and stopDetecting is given that callback. isRootedOrJailbroken and isEmulator
 * decide locally from Build fields and the file system. The DangerZone manager is created once and
 * then shared.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.os.Build;

import com.prinevia.config.ConfigFileController;
import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.io.File;

/**
 * The SDK's entry point for apps. Detection, scans and state go through ZDetectionInternal.
 */
public class ZDetection {

    /**
     * Created on the first getDangerZoneController call and reused afterwards. It is guarded by
     * that method's class lock.
     */
    private static DangerZoneManager dangerZoneManager;

    /** Hands the licence key to the SDK's configuration; force makes its login win over a saved one. */
    public static void setLicenseKey(byte[] licenseKey, boolean force) {
        ConfigFileController.setLicenseKey(licenseKey, force);
    }

    /** The callback hears the current state at once, then every change. */
    public static void addDetectionStateCallback(DetectionStateCallback callback) {
        ZDetectionInternal.addDetectionStateCallback(callback, true);
    }

    public static void removeDetectionStateCallback(DetectionStateCallback callback) {
        ZDetectionInternal.removeDetectionStateCallback(callback);
    }

    public static void detectCriticalThreats(Context context, ThreatCallback callback) {
        // Filters by severity; each of the other detect methods passes a single ThreatType
        // instead.
        ZDetectionInternal.startDetection(context, ThreatSeverity.CRITICAL, callback);
    }

    public static void detectRogueNetwork(Context context, ThreatCallback callback) {
        ZDetectionInternal.startDetection(context, ThreatType.ROGUE_ACCESS_POINT, callback);
    }

    public static void detectMaliciousApp(Context context, ThreatCallback callback) {
        ZDetectionInternal.startDetection(context, ThreatType.APK_SUSPECTED, callback);
    }

    public static void detectDeviceCompromised(Context context, ThreatCallback callback) {
        ZDetectionInternal.startDetection(context, ThreatType.DEVICE_ROOTED, callback);
    }

    public static void detectRogueSSLCert(Context context, ThreatCallback callback) {
        ZDetectionInternal.startDetection(context, ThreatType.SSL_MITM, callback);
    }

    public static void stopDetecting(ThreatCallback callback) {
        ZDetectionInternal.stopDetection(callback);
    }

    /** Scans downloads and all installed apps with both engines. */
    public static MalwareScanController startMalwareScan(Context context, MalwareScanCallback callback) {
        // The two nulls leave both the third argument and the scan type unset. The overload below
        // passes a ScanType in place of the last null.
        return ZDetectionInternal.startMalwareScan(context, callback, null, null);
    }

    public static MalwareScanController startMalwareScan(Context context, ScanType type, MalwareScanCallback callback) {
        return ZDetectionInternal.startMalwareScan(context, callback, null, type);
    }

    /** A su binary in a system path, or a build signed with test keys. */
    public static boolean isRootedOrJailbroken(Context context) {
        // Build.TAGS can be null, hence the check. A tag string containing test-keys counts as
        // rooted without looking for su.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Checks five fixed directories for a file named su and returns true on the first hit.
        // Only whether the file exists is tested, not whether it can be run.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * context is not read, and the answer comes only from Build. A fingerprint starting with
     * generic, or hardware named goldfish or ranchu, counts as an emulator.
     */
    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    public static void runSslChecks(Context context) {
        ZDetectionInternal.runSslChecks(context);
    }

    public static synchronized DangerZoneController getDangerZoneController(Context context) {
        // The method is synchronized, so two first calls cannot build two managers. The
        // application context is passed in, so an Activity given here is not kept by the manager.
        if (dangerZoneManager == null) {
            dangerZoneManager = new DangerZoneManager(context.getApplicationContext());
        }
        // The manager is returned through the DangerZoneController interface.
        return dangerZoneManager;
    }

    /**
     * Each call returns a new tester. The tester's constructor is package-private, so this is how
     * apps obtain one.
     */
    public static ZDetectionTester createZDetectionTester() {
        return new ZDetectionTester();
    }
}
