/*
 * Answers the cloud's access-point listing event with the device's latest Wi-Fi scan results.
 * buildAccessPointList copies each ScanResult into an AccessPoint and marks the one whose BSSID
 * matches the current connection. When the device is connected to a hidden network, it also
 * appends a synthetic entry for that network. handle logs the event timestamp and sends the list
 * through Zcloud.notifyZipsCommand. buildAccessPointList is public and static, so it can be called
 * without an event.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.internal.commandhandler.CommandHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.Date;
import java.util.List;

/**
 * The event handler to handle {@code zEventListWifiAccessPoints} from the <em>Cloud</em>.
 */
public class ListAccessPointsEventHandler implements CommandHandler {

    public static ZipsInternal.zCommandListWifiAccessPoints buildAccessPointList(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Empty when the connection info cannot be read, so no scanned BSSID compares equal and
        // every entry is reported as not connected. A null BSSID from getBSSID has the same
        // effect, since equalsIgnoreCase(null) is false.
        String connectedBSSID;
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            connectedBSSID = info.getBSSID();
        } catch (Exception e) {
            connectedBSSID = "";
        }

        List<ScanResult> accessPoints = wifiManager.getScanResults();
        ZipsInternal.AccessPointList.Builder aps = ZipsInternal.AccessPointList.newBuilder();
        // A null scan list yields an empty access-point list, and the hidden-network entry below
        // is skipped too.
        if (accessPoints != null) {
            for (ScanResult result : accessPoints) {
                ZipsInternal.AccessPointList.AccessPoint.Builder ap = ZipsInternal.AccessPointList.AccessPoint.newBuilder();
                ap.setBssid(result.BSSID);
                ap.setCapabilities(result.capabilities);
                ap.setFrequency(result.frequency);
                ap.setLevel(result.level);
                ap.setSsid(result.SSID);
                // The comparison ignores case, so an upper-case and a lower-case form of the same
                // BSSID still match.
                ap.setIsConnected(result.BSSID.equalsIgnoreCase(connectedBSSID));
                aps.addAccesspoints(ap.build());
            }
            try {
                //special handling for a connected hidden SSID
                if (wifiManager.getConnectionInfo().getHiddenSSID()) {
                    ZipsInternal.AccessPointList.AccessPoint.Builder ap = ZipsInternal.AccessPointList.AccessPoint.newBuilder();
                    ap.setBssid(wifiManager.getConnectionInfo().getBSSID());
                    ap.setCapabilities("");
                    ap.setFrequency(0);
                    ap.setLevel(0);
                    ap.setSsid(wifiManager.getConnectionInfo().getSSID());
                    ap.setIsConnected(true);
                    aps.addAccesspoints(ap.build());
                }
            } catch (Exception e) {
                //Failures reading the connection info are ignored
            }
        }
        ZipsInternal.zCommandListWifiAccessPoints.Builder builder = ZipsInternal.zCommandListWifiAccessPoints.newBuilder();
        builder.setTimestamp(System.currentTimeMillis());
        builder.setAplist(aps.build());
        return builder.build();
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_LIST_ACCESSPOINTS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent carrier, String connectionToken) {
        ZipsInternal.zEventListWifiAccessPoints event = carrier.getActionListWifiAccessPoints();
        ZLog.i("Running command: List Wifi Accesspoints", "timestamp", new Date(event.getTimestamp()));
        ZipsInternal.zCommandListWifiAccessPoints cmd  = buildAccessPointList(context);
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_LIST_ACCESSPOINTS,
                ZipsInternal.zIPSCommand.newBuilder().setResponseListWifiAccessPoints(cmd).build());
    }
}
