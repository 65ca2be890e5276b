/*
 * Follows Wi-Fi connect and disconnect events, keeping one stored WifiConnection record per BSSID
 * through the content provider. It raises threat events when a known network returns with a
 * different gateway or DNS server, or when the current network has no WPA, 802.1X or WEP key.
 * onNewWifi loads or creates the record, runs the checks, saves the record and remembers the BSSID
 * in lastBssid. onWifiDisconnected uses that BSSID to stamp the record's disconnect time and run
 * KarmaDetector.detect. A reconnect to the same BSSID within 5000 ms of that stamp skips the
 * checks, and both events share lastBssid through the single INSTANCE.
 */
package com.prinevia.zdetection.vulntests;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.BaseColumns;

import com.prinevia.zdetection.NetworkUtils;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.vulntests.karma.KarmaDetector;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;

import static com.prinevia.zdetection.utils.ZipsStatistics.logEvent;
import static com.prinevia.zdetection.utils.ZipsStatistics.setStat;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class WifiTracker {
    /**
     * The constructor is private, so this is the only instance and the only holder of lastBssid.
     */
    public static final WifiTracker INSTANCE = new WifiTracker();

    /**
     * Set by onNewWifi; cleared only after onWifiDisconnected finds and updates the stored
     * record.
     */
    private String lastBssid = null;

    private WifiTracker() {
    }

    /**
     * Judges security by the first configured network whose status is CURRENT; the connection
     * argument is used only for logging and for the alert. If no network is CURRENT nothing is
     * reported. Any exception, including one from iterating a null list, ends the check silently.
     */
    private void checkWifiSecurity(Context context, WifiConnection connection) {
        log("checkWifiSecurity: " + connection.bssid);

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredWifi = wifiManager.getConfiguredNetworks();

            // TODO: Should we check if the connection is any secured or we just validate if the connection's config is secured?
            for (WifiConfiguration wifiConfig : configuredWifi) {
                if (wifiConfig.status == WifiConfiguration.Status.CURRENT) {
                    if (!isSecure(wifiConfig)) {
                        log("\tWifi is NOT secure! Report threat.");
                        log("\tConfig: " + wifiConfig.toString());
                        alertOpenConnection(connection);
                        return;
                    }
                    log("\tWifi is secure.");
                    return;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Sends an UNSECURED_WIFI_NETWORK threat event that carries no addresses; a failure to send is
     * logged, not thrown.
     */
    private void alertOpenConnection(WifiConnection connection) {
        log("alertOpenConnection(): " + connection.bssid);

        try {
            ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK)
                    .build();
            ZipsZcloud.zIPSEvent zIPSEvent = ZipsZcloud.zIPSEvent.newBuilder()
                    .setThreatDetected(threat)
                    .build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zIPSEvent);

        }
        catch (Exception e) {
            ZLog.errorException("Error sending event", e);
            e.printStackTrace();
        }
    }

    /**
     * DNS changes reuse the IpAddressChange message set through setProxyConf, carrying the old and
     * the new server.
     */
    private void alertDnsChange(String oldDns, String newDns) {
        try {
            ZLog.i("Changed DNS to : " + newDns);

            ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.DNS_CHANGE)
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder().setIpBefore(oldDns).setIpAfter(newDns))
                    .build();

            ZipsZcloud.zIPSEvent zIPSEvent = ZipsZcloud.zIPSEvent.newBuilder()
                    .setThreatDetected(threat)
                    .build();

            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zIPSEvent);

        }
        catch (Exception e) {
            ZLog.errorException("Error sending event", e);
            e.printStackTrace();
        }
    }


    private static void log(String msg, Object... data) {
        ZLog.i("WifiTracker: " + msg, data);
    }

    /**
     * Secure means WPA_PSK, WPA_EAP or IEEE8021X key management, or a non-null first WEP key; a
     * network with none of these counts as open.
     */
    private boolean isSecure(WifiConfiguration config) {
        return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)
                || (config.wepKeys != null && config.wepKeys.length > 0 && config.wepKeys[0] != null);
    }

    public static boolean isValidAddress(String s) {
        if (s == null)
            return false;

        s = s.trim();

        return !s.equals("") && !s.equals("0.0.0.0");
    }

    public static boolean areValidAddresses(String ip1, String ip2) {
        return isValidAddress(ip1) && isValidAddress(ip2);
    }

    /**
     * The before value is the stored gateway from oldConnection, and the after value is the newly
     * seen one.
     */
    private void alertGatewayChange(WifiConnection oldConnection, String newGw) {
        try {
            ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.GATEWAY_CHANGE)
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder().setIpBefore(oldConnection.gw).setIpAfter(newGw))
                    .build();

            ZipsZcloud.zIPSEvent zIPSEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zIPSEvent);
        }
        catch (Exception e) {
            ZLog.errorException("Error sending event", e);
            e.printStackTrace();
        }
    }


    public void onWifiDisconnected(Context context) {
        log("Current Wifi disconnected: lastWifiBSSID=" + lastBssid);

        if (lastBssid != null) {
            // Looks up the record by the BSSID kept from the last onNewWifi; the null check below
            // covers a BSSID with no stored row.
            WifiConnection lastConnection = cupboard().withContext(context).query(ZDetectionProvider.getContentUriWifi(context).buildUpon().appendPath("bssid").appendPath(lastBssid).build(), WifiConnection.class).get();

            if (lastConnection != null) {
                // onNewWifi measures its 5000 ms reconnect window from this timestamp.
                lastConnection.disconnectTime = System.currentTimeMillis();
                setStat("STAT_WIFI_DISCONNECTED", lastConnection.disconnectTime);
                logEvent(ZipsStatistics.BuildType.DEBUG, "WiFi Disconnect: " + lastConnection.ssid);

                ContentValues values = cupboard().withEntity(WifiConnection.class).toContentValues(lastConnection);
                // Updates the row by _id, which is present because the record came from the query
                // above.
                cupboard().withContext(context).update(ZDetectionProvider.getContentUriWifi(context), values, BaseColumns._ID + " = ?", lastConnection._id.toString());

                // run the karma detector
                if( NetworkUtils.isWifiEnabled(context) )
                    new KarmaDetector(context).detect();

                lastBssid = null;
            }
        }
    }

    /**
     * Loads the stored record for bssid, decides whether this counts as a fresh connection, runs
     * the change, security and karma checks, then stores the new ssid, gateway and DNS values
     * either way.
     */
    public void onNewWifi(Context context, String bssid, String ssid, String gw, String dns1, String dns2) {
        log("onNewWifi()", "BSSID", bssid, "SSID", ssid, "GW", gw, "DNS1", dns1, "DNS2", dns2);

        // Query Wifi Table
        WifiConnection connection = cupboard().withContext(context).query(ZDetectionProvider.getContentUriWifi(context).buildUpon().appendPath("bssid").appendPath(bssid).build(), WifiConnection.class).get();

        // Database data
        log("lastConnection=" + connection);

        if (connection != null)
            log("disconnectTime=" + connection.disconnectTime);

        if (connection != null) {
            // Example: a disconnect stamped at t and a reconnect at t+3000 give 3000 < 5000, so
            // the checks are skipped and disconnectTime is kept, and only the addresses are
            // refreshed below. At t+6000 the checks run and disconnectTime is reset to 0.
            long timeBetweenDisconnect = (System.currentTimeMillis() - connection.disconnectTime);
            log("Time between disconnect: " + timeBetweenDisconnect);
            if (connection.disconnectTime == 0 || (timeBetweenDisconnect >= 5000)) {
                connection.disconnectTime = 0;
                connection.connectTime = System.currentTimeMillis();
                setStat("STAT_WIFI_CONNECTED", connection.connectTime);
                logEvent(ZipsStatistics.BuildType.DEBUG, "WiFi Connected: " + ssid);

                ZLog.i("Wifi connection known");

                if (areValidAddresses(connection.gw, gw) && !sameAddress(connection.gw, gw)) {
                    ZLog.i("GW changed");
                    alertGatewayChange(connection, gw);
                }

                if (areValidAddresses(connection.dns1, dns1) && !sameAddress(connection.dns1, dns1)) {
                    ZLog.i("DNS1 changed");
                    alertDnsChange(connection.dns1, dns1);
                }

                if (areValidAddresses(connection.dns2, dns2) && !sameAddress(connection.dns2, dns2)) {
                    ZLog.i("DNS2 changed");
                    alertDnsChange(connection.dns2, dns2);
                }


                // verify Wifi security
                checkWifiSecurity(context, connection);

                new KarmaDetector(context).detectConnection();
            }
        }
        else {
            // A BSSID seen for the first time gets no gateway or DNS comparison, because nothing
            // is stored to compare against.
            connection = new WifiConnection();
            connection.bssid = bssid;
            connection.wasAttacked = false;
            connection.connectTime = System.currentTimeMillis();
            connection.disconnectTime = 0;

            checkWifiSecurity(context, connection);

            logEvent(ZipsStatistics.BuildType.DEBUG, "WiFi Connected: " + ssid);

            new KarmaDetector(context).detectConnection();
        }

        // Update values
        connection.ssid = ssid;
        connection.dns1 = dns1;
        connection.dns2 = dns2;
        connection.gw = gw;

        // Save values to database
        if (connection._id == null) {
            // A new record has a null _id and is inserted; a loaded record is updated in place by
            // its _id.
            cupboard().withContext(context).put(ZDetectionProvider.getContentUriWifi(context), connection);
        }
        else {
            ContentValues values = cupboard().withEntity(WifiConnection.class).toContentValues(connection);
            cupboard().withContext(context).update(ZDetectionProvider.getContentUriWifi(context), values, BaseColumns._ID + " = ?", connection._id.toString());
        }

        // Read by the next onWifiDisconnected to find this record again.
        lastBssid = bssid;
    }

    boolean sameAddress(String s1, String s2) {
        // Equal when both values are non-null and equal, or when both are null.
        return s1 != null && s2 != null ? s1.equals(s2) : s1 == s2;
    }


}
