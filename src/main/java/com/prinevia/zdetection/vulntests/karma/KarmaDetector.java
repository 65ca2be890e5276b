package com.prinevia.zdetection.vulntests.karma;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.NetworkUtils;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Random;

/**
 * Runs decoy-network checks and reports matches as rogue access point events. Timing and the
 * running task are static, so all instances share one 5-second throttle and at most one task.
 */
public class KarmaDetector {
    private final Context context;
    private final WifiManager wifiManager;

    /**
     * Milliseconds when the last run started. A value of 0 lets the next call pass the 5-second
     * check at once.
     */
    private static volatile long lastScanTime = 0;
    /**
     * Guards the throttle check and the stamp in detect and detectConnection, so two callers
     * can't both pass the check.
     */
    private static final Object scanLock = new Object();

    private static DecoyTask detectTask = null;

    public KarmaDetector(Context context) {
        this.context = context;
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Creates a random string for naming the Decoy Network.
     * @param length The length of the random string to produce.
     * @return The random string of alphanumeric characters.
     */
    private static String randomString(int length) {
        // The name comes from plain Random. The decoy's preshared key is built with SecureRandom
        // in DecoyTask.
        Random rnd = new Random();
        final String allowedChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            builder.append(allowedChars.charAt(rnd.nextInt(allowedChars.length())));

        return builder.toString();
    }

    /**
     * Reports that the device is joined to a rogue access point. It differs from
     * reportNearbyRogueAccessPoint only in threat type.
     */
    private void reportRogueAccessPoint(DetectionResult result) {
        log("notifyZCloudConnected()");
        ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT)
                .setRogueAccessPoint(ZipsZcloud.AccessPointEntry.newBuilder()
                        .setBSSID(result.bssid)
                        .setSSID(result.ssid)
                        .setFrequency(result.frequency)
                        .build())
                .build();

        ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(threatDetected)
                .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    /**
     * Used for a match seen in scan results while not joined to it.
     */
    private void reportNearbyRogueAccessPoint(DetectionResult result) {
        log("notifyZCloudNearby()");
        ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)
                .setRogueAccessPoint(ZipsZcloud.AccessPointEntry.newBuilder()
                        .setBSSID(result.bssid)
                        .setSSID(result.ssid)
                        .setFrequency(result.frequency)
                        .build())
                .build();

        ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(threatDetected)
                .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    private static void log(String message) {
        ZLog.i("KarmaDetect", message);
    }

    /**
     * Time the last detection run was started, or 0 after a failed run.
     * @return The time of the last run in milliseconds.
     */
    public static long getLastScanTime() {
        return lastScanTime;
    }

    /**
     * Runs on the DecoyTask background thread, not the main thread.
     */
    private final DecoyTask.ResultCallback resultCallback = new DecoyTask.ResultCallback() {
        @Override
        public void onResult(DetectionResult result) {
            log("onResult(): " + result.toString());
            // On error, reset the last scan time so we can try again.
            if (result.hasError() && result.error!= DetectionResult.ErrorType.EMPTY_SCAN_LIST) {
                lastScanTime = 0;
                return;
            }

            // Set last scan time for the next run
            lastScanTime = System.currentTimeMillis();

            // If we joined a decoyNetwork, report rogue access point and remember its BSSID
            if (isDecoyConnected()) {
                // With no network in the result (e.g. an empty scan list), the joined one is reported.
                if (!result.hasBssid()) {
                    result = DetectionResult.forNetwork(NetworkUtils.getWifiBssid(context), NetworkUtils.getWifiSsid(context), NetworkUtils.getWifiFrequency(context));
                }
                // Make this notification only once per rogue BSSID
                if (!TextUtils.equals(result.bssid.toUpperCase(), ZipsStatistics.getStat("STAT_ROGUE_WIFI_BSSID").toUpperCase())) {
                    ZipsStatistics.setStat("STAT_ROGUE_WIFI_BSSID", result.bssid);
                    reportRogueAccessPoint(result);
                }
                return;
            }

            // If we found a decoy, report rogue access point nearby and remember its BSSID
            if (result.hasBssid()) {
                log("\tLast Rogue AP: " + ZipsStatistics.getStat("STAT_ROGUE_WIFI_BSSID").toUpperCase());

                // Make this notification only once per rogue BSSID
                if (!TextUtils.equals(result.bssid.toUpperCase(), ZipsStatistics.getStat("STAT_ROGUE_WIFI_BSSID").toUpperCase())) {
                    ZipsStatistics.setStat("STAT_ROGUE_WIFI_BSSID", result.bssid);
                    reportNearbyRogueAccessPoint(result);
                }
            }
        }
    };

    /**
     * Checks if the current WiFi connection is probably one of our Decoy Networks.
     * @return true, if we are on WiFi and connected to the Decoy network or a known rogue BSSID, false otherwise.
     */
    private boolean isDecoyConnected() {
        // Not being on WiFi means no decoy connection, whatever networks are saved.
        if (NetworkUtils.isOnWifi(context)) {
            String ssid = NetworkUtils.getWifiSsid(context);
            String bssid = NetworkUtils.getWifiBssid(context);
            String decoyNetwork = getDecoyNetworkName();
            log("\tCurrentSSID: " + ssid);
            log("\tCurrentBSSID: " + bssid);
            log("\tdecoyNetwork: " + decoyNetwork);

            // A match is the decoy SSID ignoring case, or one of the same BSSID prefixes that
            // DecoyTask checks in scan results.
            return TextUtils.equals(ssid.toLowerCase(), decoyNetwork.toLowerCase()) ||
                    bssid.startsWith("02:13:37") || bssid.startsWith("0:13:37") ||
                    bssid.startsWith("00:13:37") || bssid.startsWith("00:c0:ca");
        }
        return false;
    }

    /**
     * Gets the name of the current decoy network.
     * @return The name of the network to look for.
     */
    private String getDecoyNetworkName() {
        // The name is made once and persisted, so every later run configures and looks for the
        // same decoy. Nine random characters plus "ZHP" give 12 characters, e.g. "K3Q9Z0ABCZHP".
        final SharedPreferences prefs = context.getSharedPreferences("KARMA_DETECT_PREFS", Context.MODE_PRIVATE);
        String decoyNetworkName = prefs.getString("KARMA_DETECT_PREF_DECOY_NETWORK_NAME", "");
        if (TextUtils.isEmpty(decoyNetworkName)) {
            decoyNetworkName = randomString(9) + "ZHP";
            // commit() writes before returning, so the name is stored before any network is
            // configured with it.
            prefs.edit().putString("KARMA_DETECT_PREF_DECOY_NETWORK_NAME", decoyNetworkName).commit();
        }

        return decoyNetworkName;
    }

    /**
     * Removes the saved decoy configuration, if present. findDecoyNetworkId returns -1 when
     * absent; 0 is a valid network id. The DecoyTask here is only used for the lookup and
     * is never executed, so its null callback is never reached.
     */
    public void removeDecoyNetwork() {
        log("removeDecoyNetwork()");
        int networkId = new DecoyTask(context, getDecoyNetworkName(), null).findDecoyNetworkId();

        if (networkId >= 0) {
            if (wifiManager.removeNetwork(networkId)) {
                log("\tRemoved Network: " + networkId);
                wifiManager.saveConfiguration();
            } else {
                log("\tRemoved Network Failed: " + networkId);
            }
        }
    }

    /**
     * Checks whether the current WiFi connection is a Decoy Network and reports it.
     *
     * @return true, if a check had been run (was not too recent to run), false otherwise.
     */
    public boolean detectConnection() {
        // Checks only the current connection, with no scan and no task, yet still uses up the
        // shared 5-second throttle.
        log("detectConnection()");

        synchronized (scanLock) {
            if (!ZDetectionInternal.isLoggedIn()) {
                log("\tNot logged in yet. Do not run check.");
                return false;
            }

            if (!NetworkUtils.isWifiEnabled(context)) {
                log("WiFI is not enabled, can't start ...");
                return false;
            }

            // If we ran detection less than 5 seconds ago, don't run again.
            if (System.currentTimeMillis() - KarmaDetector.getLastScanTime() <= 5000) {
                log("\tDetection task ran less than 5 seconds ago. Bypassing this.");
                return false;
            }

            log("\tStarting detection task.");

            // Update the last time we executed this check.
            lastScanTime = System.currentTimeMillis();

            if (isDecoyConnected()) {
                reportRogueAccessPoint(DetectionResult.forNetwork(NetworkUtils.getWifiBssid(context), NetworkUtils.getWifiSsid(context), NetworkUtils.getWifiFrequency(context)));
            }

            return true;
        }
    }

    /**
     * Performs the KARMA detection test as a background AsyncTask on a regular basis.
     *
     * @return true, if a check had been initiated (was not too recent to run), false otherwise.
     */
    public boolean detect() {
        log("detect()");

        synchronized (scanLock) {
            if (!ZDetectionInternal.isLoggedIn()) {
                log("\tNot logged in yet. Do not run check.");
                return false;
            }

            // PENDING counts as well, so a task queued on the pool but not yet started doesn't get
            // a second one beside it.
            if (detectTask != null && (detectTask.getStatus() == AsyncTask.Status.RUNNING || detectTask.getStatus() == AsyncTask.Status.PENDING)) {
                log("\tdetection task is running already..");
                return false;
            }

            // If we ran detection less than 5 seconds ago, don't run again.
            if (System.currentTimeMillis() - getLastScanTime() <= 5000) {
                log("\tDetection task ran less than 5 seconds ago. Bypassing this.");
                return false;
            }

            if (!NetworkUtils.isWifiEnabled(context)) {
                log("WiFI is not enabled, can't start ...");
                return false;
            }

            log("\tStarting detection task.");

            // Update the last time we executed this check.
            lastScanTime = System.currentTimeMillis();

            detectTask = new DecoyTask(context, getDecoyNetworkName(), resultCallback);
            // The task blocks for up to 5 s waiting on a scan. THREAD_POOL_EXECUTOR keeps that
            // wait off the serial default executor other AsyncTasks share.
            detectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        }
    }
}
