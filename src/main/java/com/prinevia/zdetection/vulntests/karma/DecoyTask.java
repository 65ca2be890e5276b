package com.prinevia.zdetection.vulntests.karma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.prinevia.zdetection.NetworkUtils;
import com.prinevia.zdetection.utils.ZLog;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

/**
 * Performs the decoy network detection by creating a hidden decoy network if needed and
 * then scanning for access points that answer to it.
 */
class DecoyTask extends AsyncTask<Void,Void,Void> {
    interface ResultCallback {
        void onResult(DetectionResult result);
    }

    private ResultCallback callback;

    private final WifiManager wifiManager;
    private Context context;
    private String decoyName;

    /**
     * Starts closed. The receiver opens it once the OS has non-empty scan results, which releases
     * the wait in doInBackground.
     */
    private final ConditionVariable scanReady = new ConditionVariable(false);
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive(): " + intent);
            // Empty results start another scan instead of opening. The wait then goes on until
            // results appear or the 5 s timeout ends it.
            if (wifiManager.getScanResults() != null && wifiManager.getScanResults().size() > 0) {
                scanReady.open();
            } else {
                wifiManager.startScan();
            }
        }
    };

    /**
     * ctor
     * @param context The context to use for Android operations.
     * @param decoyName The name of the Decoy Network to create, and look for in scan results.
     * @param callback The callback for when our check is done and we have results.
     */
    DecoyTask(Context context, String decoyName, ResultCallback callback) {
        this.context = context;
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.decoyName = decoyName;
        this.callback = callback;
    }

    /**
     * Creates a random string, used as the preshared key of the Decoy Network.
     * @param length The length of the random string to produce.
     * @return The random string of alphanumeric characters.
     */
    private String randomString(int length) {
        // This string becomes the network's preshared key. 63 characters is the longest WPA
        // passphrase.
        Random rnd = new SecureRandom();
        final String allowedChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            builder.append(allowedChars.charAt(rnd.nextInt(allowedChars.length())));

        return builder.toString();
    }

    /**
     * Removes every saved network that looks like an earlier decoy: a quoted SSID of the same
     * length ending in ZHP". Example: "ABCDEFGHIZHP" quoted is 14 characters, so any 14-character
     * saved SSID ending in ZHP" goes. It is only called when the current name isn't found.
     */
    private void removeStaleDecoys() {
        log("cleanUpStaleDecoys()");
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        boolean removed = false;
        if (configurations != null) {
            // Get the found decoy network name
            String decoyNetwork = "\"" + decoyName + "\"";
            for (WifiConfiguration wifiConfig : configurations) {
                if (TextUtils.isEmpty(wifiConfig.SSID)) {
                    continue;
                }

                if (wifiConfig.SSID.length() == decoyNetwork.length() && wifiConfig.SSID.endsWith("ZHP\"")) {
                    log("\tRemoving stale decoy: " + wifiConfig.SSID);
                    // Disabled before removal. removed records whether at least one removal
                    // succeeded, so saveConfiguration runs only then.
                    wifiManager.disableNetwork(wifiConfig.networkId);
                    boolean success = wifiManager.removeNetwork(wifiConfig.networkId);
                    log("\tResult = " + success);
                    removed = removed || success;
                }
            }
            if (removed) {
                wifiManager.saveConfiguration();
            }
        }
    }

    private static void log(String message) {
        ZLog.i("KarmaTask", message);
    }

    private boolean createDecoyNetwork() {
        // Check to see if there is already a configured Decoy Network
        int decoyNetworkId = findDecoyNetworkId();
        // -1 means not configured; 0 is a valid network id.
        if (decoyNetworkId < 0) {
            // Create a cleanup of any stale decoy networks first.
            removeStaleDecoys();

            // SSID and key are quoted because WifiConfiguration reads quoted values as ASCII and
            // unquoted ones as hex. findDecoyNetworkId and removeStaleDecoys compare against the
            // quoted form.
            log("Creating new decoy network '" + decoyName + "'.");

            // Create the network configuration
            WifiConfiguration networkConfig = new WifiConfiguration();

            // SSID, in quotes
            networkConfig.SSID = '"' + decoyName + '"';

            // The Preshared Key, in quotes
            networkConfig.preSharedKey = '"' + randomString(63) + '"';

            // Making the SSID as hidden
            networkConfig.hiddenSSID = true;
            // hiddenSSID above makes the device send directed probes for this name. An access
            // point that answers for a name it doesn't host then shows up in scan results.
            networkConfig.status = WifiConfiguration.Status.ENABLED;

            // Static WiFi Protections field.
            // Must be either:
            //      WPA_PSK: WifiConfiguration.wepKeys[0] literal or WifiConfiguration.preSharedKey string
            //      OPEN: 0 as the first WifiConfiguration.wepKeys value
            networkConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            networkConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            networkConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            networkConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            networkConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            networkConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            // Adding the configuration
            int id = wifiManager.addNetwork(networkConfig);
            // -1 is addNetwork's failure value.
            if (id == -1) {
                log("Error adding decoy network!");
                return false;
            }
            log("Network '" + decoyName + "' created with id: " + id);

            // Enable the network configuration without disabling the others
            if (!wifiManager.enableNetwork(id, false)) {
                log("Error enabling the decoy network!");
                return false;
            }

            // Save this configuration
            if (!wifiManager.saveConfiguration()) {
                // A save failure reports CANT_CREATE_DECOY_NETWORK even though the network was
                // already added and enabled.
                log("Error saving the network configuration for the decoy network!");
                return false;
            }
        } else {
            log("Decoy network " + decoyName + " already exists...");
        }
        return true;
    }

    /**
     * Determines if our Decoy Network is already in the list of WiFI Configurations on this device.
     * @return The ID for the Decoy Network, or -1 if not configured.
     */
    int findDecoyNetworkId() {
        log("isDecoyConfigured(" + decoyName + ")");

        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                log("\tWifiConfiguration: " + configuration.SSID);
                // Exact, case-sensitive match against the quoted name.
                if (("\"" + decoyName + "\"").equals(configuration.SSID)) {
                    log("\t\tisConfigured: true");
                    return configuration.networkId;
                }
            }
        }

        log("\tisConfigured:false");
        return -1;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // If the scan has results but none match, this stays as is: no error and an empty BSSID,
        // meaning nothing was found.
        DetectionResult result = DetectionResult.forError(DetectionResult.ErrorType.NONE, null);

        log("doInBackground(): ");

        // Keep the check from running when WiFi is disabled
        if (!NetworkUtils.isWifiEnabled(context)) {
            result = DetectionResult.forError(DetectionResult.ErrorType.WIFI_DISABLED, null);
        } else if (createDecoyNetwork()) {
            // Let's scan to see if the decoy network shows up
            log("\tLooking for " + decoyName + " network.");

            // If startScan refuses, the cached scan results are checked instead.
            if (wifiManager.startScan()) {
                log("\tScanning ...");

                // Setup a broadcast receiver for when our OS's scan task is complete.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                // The application context ties the registration to the app's lifetime. The wait
                // below gives up after 5000 ms, and the check then uses whatever results exist,
                // possibly none.
                context.getApplicationContext().registerReceiver(scanReceiver, intentFilter);

                // Wait for the scan to finish. Since we are running from an Async tasks
                // this call will block for the timeunit, then resume.
                scanReady.block(5000);

                // Unregister for the scan results once the wait is over.
                context.getApplicationContext().unregisterReceiver(scanReceiver);
            } else {
                log("\tUsing existing Scan list ...");
            }

            log("\tPerforming check ...");
            try {
                List<ScanResult> results = wifiManager.getScanResults();
                log("\tGot " + (results != null ? results.size() : 0) + " results ...");
                // KarmaDetector keeps this as a finished run and holds the throttle.
                if (results == null || results.size() == 0) {
                    result = DetectionResult.forError(DetectionResult.ErrorType.EMPTY_SCAN_LIST, null);
                } else {
                    for (ScanResult scanResult : results) {
                        // A match is the exact decoy SSID or a BSSID with one of the listed
                        // prefixes. The first match ends the loop.
                        log("\t\tChecking " + scanResult.BSSID + " | " + scanResult.SSID + " ...");
                        // Check for both SSID and some of the divergent BSSIDs we have seen as
                        // potential BSSIDs for the Karma Attack.
                        if (scanResult.SSID.equals(decoyName) ||
                                scanResult.BSSID.startsWith("02:13:37") || scanResult.BSSID.startsWith("0:13:37") ||
                                scanResult.BSSID.startsWith("00:13:37") || scanResult.BSSID.toLowerCase().startsWith("00:c0:ca")) {
                            // Check if the decoy station was a hit
                            result = DetectionResult.forNetwork(scanResult.BSSID, scanResult.SSID, scanResult.frequency);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                log(e.toString());
                // Any exception while reading results becomes EXCEPTION. KarmaDetector treats that
                // as a failed run and clears the throttle.
                result = DetectionResult.forError(DetectionResult.ErrorType.EXCEPTION, e);
            }
        } else {
            result = DetectionResult.forError(DetectionResult.ErrorType.CANT_CREATE_DECOY_NETWORK, null);
        }

        // Send the final result back to the caller for handling.
        if (callback != null) {
            // Runs on the background thread. A null callback, as in removeDecoyNetwork, skips it.
            callback.onResult(result);
        }
        return null;
    }
}
