/*
 * Gives the Wi-Fi receiver tests one way to start the SDK. start resets detection and the
 * collected threats, sets up the Wi-Fi connection, starts the providers and ZcloudRunnerService,
 * and registers collector as the global threat callback; it can also log in. Tests then drive the
 * SDK with connect and sendWifiConnected and wait for a threat id with awaitThreat; stop
 * unregisters collector. threats is static, so only start clears it.
 */
package com.prinevia.zdetection.vulntests;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pellera.antivirus.Host;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the SDK in its service for the Wi-Fi tests and collects the threats it reports. */
public final class SdkHost {
    /**
     * Internal ids of the reported threats, compared by awaitThreat with the generated *_VALUE
     * constants.
     */
    public static final List<Integer> threats = new CopyOnWriteArrayList<>();
    public static final ThreatCallback collector = (uri, threat) -> threats.add(threat.getThreatInternalID());

    private SdkHost() {
    }

    /** A fresh SDK start on this test's Application, connected to the given network. */
    public static Application start(String bssid, String gateway, boolean logIn) {
        Application app = RuntimeEnvironment.getApplication();
        // Stopping detection and clearing threats first makes each start begin with no detection
        // and no collected ids.
        ZDetectionInternal.stopAllDetection();
        threats.clear();
        // The network is set before the service and detection start, so the SDK's start records
        // this access point with this gateway.
        connect(bssid, gateway);
        Host.startProviders();
        Host.service(ZcloudRunnerService.class);
        ZDetectionInternal.startDetectionWithGlobalCallback(app, collector);
        if (logIn) {
            ZDetectionInternal.login(app, "user@example.com", "secret");
            // Waits for at most 100 steps of Host.run(100) for the login; start returns even if
            // the login never completes.
            for (int i = 0; i < 100 && !ZDetectionInternal.isLoggedIn(); i++) {
                Host.run(100);
            }
        }
        return app;
    }

    public static void stop() {
        ZDetectionInternal.stopDetection(collector);
    }

    /** What the Wi-Fi manager reports: the connected access point and its gateway. */
    public static void connect(String bssid, String gateway) {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // BSSID and a fixed SSID are set on a shadow WifiInfo, which is then installed as the
        // manager's connection info.
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID("Office");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // Gateway and DNS are stored as the packed ints that ip() returns.
        dhcp.gateway = ip(gateway);
        dhcp.dns1 = ip("8.8.8.8");
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** The broadcast Android sends when the Wi-Fi connection comes up. */
    public static void sendWifiConnected() {
        // The active network is set to a connected Wi-Fi network before the broadcast, so
        // receivers that query ConnectivityManager see the same state as the extra.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    public static boolean awaitThreat(int type, long millis) {
        // The deadline is wall-clock time: each pass checks the list, then advances the app with
        // Host.run(100).
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (threats.contains(type)) {
                return true;
            }
            Host.run(100);
        }
        // One last check after the deadline catches an id added during the final step.
        return threats.contains(type);
    }

    private static int ip(String address) {
        String[] p = address.split("\\.");
        return Integer.parseInt(p[0]) | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]) << 16
                | Integer.parseInt(p[3]) << 24;
    }
}
