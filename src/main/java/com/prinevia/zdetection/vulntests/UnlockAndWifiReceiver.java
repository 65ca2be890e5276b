/*
 * Runs network and device checks in response to unlock, Wi-Fi, connectivity and proxy broadcasts.
 * onReceive drops broadcasts that have no action, arrive on an emulator or arrive before detection
 * has started. It then queues one runnable with zero delay on the service's queue. That runnable
 * passes the intent to three handlers in a fixed order, and each handler tests the action itself,
 * so only the matching code does work. An unlock triggers the device vulnerability checks and may
 * start a rogue access point scan. Wi-Fi and connectivity changes update the Wi-Fi tracker, and a
 * proxy change with a valid host is sent to zcloud as a threat.
 */
package com.prinevia.zdetection.vulntests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.prinevia.zdetection.NetworkUtils;
import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DeveloperMode;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.EncryptionState;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.PasscodeEnabled;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.SelinuxDisabled;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UnknownSources;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UsbDebugging;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.vulntests.karma.KarmaDetector;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.lang.reflect.Method;

/**
 * Broadcast receiver for unlocking device and WiFi changes.
 */
public class UnlockAndWifiReceiver extends BroadcastReceiver {

    /**
     * React to wifi state changes that need to be intercepted and processed.
     * @param context Application context.
     * @param intent Raised broadcast intent.
     */
    private void handleStateChange(Context context, Intent intent) {
        // When the extra is missing, each read of it falls back to WIFI_STATE_UNKNOWN and ends in
        // the last branch; transitional states such as enabling also end there.
        if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            if (intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED) {
                logDebug("\tRunning Rogue AP check since wifi enabled.");
                new KarmaDetector(context).detect();
            } else if (intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN) ==
                    WifiManager.WIFI_STATE_DISABLED) {
                logDebug("\tWifi is now disabled. Resetting rogue AP BSSID.");
                /* Reset the most recent rogue AP bssid. */
                ZipsStatistics.setStat("STAT_ROGUE_WIFI_BSSID", "");
            } else {
                logDebug("\tUnknown State: " + intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN));
            }
        }

        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {

            // If the extra is absent, network is null and the exception thrown below is caught in
            // onReceive's runnable, which also skips handleProxyChange.
            NetworkInfo network = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            boolean connected =  network.isConnected();

            logDebug("Type=" + network.getType() + " isConnected=" + network.isConnected() + network);

            // The connection state is updated for every network type, before the Wi-Fi-only
            // branch.
            Zcloud.setConnectionState(ZcloudInfoFetcher.getConnectionStateType(context));

            // Other network types, such as mobile data, only update the connection state above.
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                if (!connected) {
                    WifiTracker.INSTANCE.onWifiDisconnected(context);
                } else {
                    // DhcpInfo holds gateway and DNS addresses as ints, which intToIp turns into
                    // strings for the tracker.
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiTracker.INSTANCE.onNewWifi(context,
                                                    wifi.getConnectionInfo().getBSSID(),
                                                    wifi.getConnectionInfo().getSSID(),
                                                    ZcloudInfoFetcher.intToIp(wifi.getDhcpInfo().gateway),
                                                    ZcloudInfoFetcher.intToIp(wifi.getDhcpInfo().dns1),
                                                    ZcloudInfoFetcher.intToIp(wifi.getDhcpInfo().dns2));
                }
            }
        }

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // Example: if the last scan ran 3000 ms ago the unlock is ignored; at 6000 ms a scan
            // runs, but only if Wi-Fi is enabled and not connected.
            if (System.currentTimeMillis() - KarmaDetector.getLastScanTime() > 5000
                    && NetworkUtils.isWifiEnabled(context)) {
                if (!NetworkUtils.isOnWifi(context)) {
                    new KarmaDetector(context).detect();
                }
            }
        }
    }

    private void handleProxyChange(Intent intent){
        if (intent.getAction().equals("android.intent.action.PROXY_CHANGE")) {
            logDebug("Proxy changed event");

            Bundle bundle = intent.getExtras();
            // Stays empty when no extra offers a getHost method.
            String host="";
            // Reflection finds the first non-null extra with a public getHost method; other values
            // throw, are caught, and the loop moves on to the next key.
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                try {
                    if (value != null) {
                        Class cls = value.getClass();
                        Method getHost = cls.getMethod("getHost");
                        host = getHost.invoke(value).toString();
                        logDebug("Proxy changed event", "host", host);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only a host accepted by isValidAddress is reported, and the event carries just the
            // new host as IpAfter, with no previous address.
            if(WifiTracker.isValidAddress(host)) {
                ZipsZcloud.zEventThreatDetected detected = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.PROXY_CHANGE)
                        .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                        .setIpAfter(host)).build();

                ZipsZcloud.zIPSEvent ev = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(detected).build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
            }
        }
    }

    /**
     * React to a user present intent broadcast to check privacy enforcements of this device as well as reading and updating
     * the commands URL if enabled.
     * @param context Application context.
     * @param intent Raised broadcast intent.
     */
    private void handleUserPresent(Context context, Intent intent) {

        // Called for every action, like the other handlers, so it checks the action itself.
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            logDebug("\tcheckUserPresent()");

            Zcloud.notifyScreenOn();

            /* Run the vulnerability checks. */
            UnknownSources.checkUnknownSources(context);
            // These checks run in this order on every unlock, each one being given only the
            // context.
            UsbDebugging.checkUsbDebugging(context);
            DeveloperMode.checkDeveloperMode(context);
            new EncryptionState().checkEncryption(context);
            new PasscodeEnabled().checkPasscode(context);
            SelinuxDisabled.checkSelinuxDisabled(context);

            // Read the Push Token status check
            boolean registered  = ZipsStatistics.getBooleanStat("STAT_PUSH_TOKEN_REGISTERED", false);
            // A device without a registered push token gets an immediate command poll on each
            // unlock.
            if (!registered) {
                logDebug( "\t\tReading commands URL on user active.");
                ZcloudRunnerService.queueCommandPoll(0);
            }

        }
    }

    /**
     * Extra arguments are passed on to ZLog.i together with the prefixed message.
     */
    private static void logDebug(String logline, Object...args) {
        ZLog.i("UnlockAndWifiReceiver: " + logline, args);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        logDebug("onReceive: intent=" + intent + " hashCode=" + hashCode());

        // A null action would make every handler's equals call throw, so it is rejected here.
        if (intent.getAction() == null) {
            logDebug("Intent action is null, ignoring");
            return;
        }

        if (ZDetection.isEmulator(context)) {
            logDebug("Device is emulator, ignoring");
            return;
        }

        if (!ZDetectionInternal.hasZDetectionStarted()) {
            logDebug("UnlockAndWifiReceiver received intent but zdetection not yet started, ignoring");
            return;
        }

        /* Run the checks on the service's queue. */
        ZcloudRunnerService.queueRunnable(new Runnable() {
            @Override
            public void run() {
                logDebug("check start.");
                // An exception in one handler skips the handlers after it for this intent.
                try {
                    handleUserPresent(context, intent);
                    handleStateChange(context, intent);
                    handleProxyChange(intent);
                } catch (Exception ex) {
                    ZLog.errorException("UnlockAndWifiReceiver: Error receiving broadcast intent", ex);
                }
                logDebug("check exit.");
            }
        }, 0);
    }
}
