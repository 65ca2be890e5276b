/*
 * Each test starts the SDK through SdkHost on its own access point, sends a Wi-Fi state,
 * connectivity or proxy change broadcast, and waits for the matching threat id. decoyIsReported
 * holds the scan-result setup shared by the two rogue access point cases, one of which adds a
 * saved Passpoint entry. stop unregisters the collector after each test.
 */
package com.prinevia.zdetection.vulntests;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.pellera.antivirus.Host;
import com.prinevia.zdetection.vulntests.karma.KarmaDetector;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Collections;

/** The Wi-Fi checks, each from the broadcast that ZcloudRunnerService registers them for. */
@RunWith(RobolectricTestRunner.class)
public class UnlockAndWifiReceiverTest {

    @After
    public void stop() {
        SdkHost.stop();
    }

    @Test
    public void gatewayChangeOnKnownNetworkIsReported() {
        // The SDK's start records the network with its gateway; it comes back with another one.
        SdkHost.start("02:aa:00:00:00:01", "192.168.1.1", false);
        // Same BSSID with a different gateway, followed by the connectivity broadcast that leads
        // to the comparison.
        SdkHost.connect("02:aa:00:00:00:01", "192.168.1.254");
        SdkHost.sendWifiConnected();
        assertTrue(SdkHost.awaitThreat(ZipsZcloud.threat_type.GATEWAY_CHANGE_VALUE, 10000));
    }

    @Test
    public void decoyInScanResultsIsReportedAsRogueAccessPointNearby() throws Exception {
        // Logs in first, unlike the gateway and proxy tests.
        assertTrue(decoyIsReported(SdkHost.start("02:aa:00:00:00:02", "192.168.1.1", true)));
    }

    @Test
    public void decoyIsReportedBesideASavedNetworkWithoutSsid() throws Exception {
        // A Passpoint entry is saved by its domain name and has no SSID.
        WifiConfiguration passpoint = new WifiConfiguration();
        passpoint.FQDN = "hotspot.example.com";
        // The entry is saved before SdkHost.start, so it is already among the configured networks
        // when detection begins.
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).addNetwork(passpoint);
        assertTrue(decoyIsReported(SdkHost.start("02:aa:00:00:00:05", "192.168.1.1", true)));
    }

    private static boolean decoyIsReported(Application app) throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // A single scan result at -40 dBm. The fourth BSSID octet is System.nanoTime() % 90 + 10,
        // e.g. a remainder of 15 gives 25 and the BSSID 00:13:37:25:00:01, so repeated calls tend
        // to show a different access point.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(
                "AnyName", "00:13:37:" + (System.nanoTime() % 90 + 10) + ":00:01", "[ESS]", -40, 2437)));
        // KarmaDetector runs at most once in 5 seconds.
        while (System.currentTimeMillis() - KarmaDetector.getLastScanTime() <= 5000) {
            // Sleeps in real time until more than 5000 ms have passed since the last scan, so the
            // rate limit does not skip the broadcast below.
            Thread.sleep(200);
        }
        // WIFI_STATE_CHANGED with the enabled state is the broadcast that sets off the scan check.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED")
                .putExtra("wifi_state", WifiManager.WIFI_STATE_ENABLED));
        // Waits up to 20 s, twice the limit of the other checks.
        boolean reported = SdkHost.awaitThreat(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY_VALUE, 20000);
        // The task finishes on the main thread; until then KarmaDetector starts no other one.
        Host.run(1000);
        return reported;
    }

    @Test
    public void proxyChangeIsReported() {
        Application app = SdkHost.start("02:aa:00:00:00:03", "192.168.1.1", false);
        // The extra holds a direct proxy with a host and port; the change is expected to be
        // reported as PROXY_CHANGE.
        app.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE")
                .putExtra("android.intent.extra.PROXY_INFO", ProxyInfo.buildDirectProxy("10.6.6.6", 8080)));
        assertTrue(SdkHost.awaitThreat(ZipsZcloud.threat_type.PROXY_CHANGE_VALUE, 10000));
    }
}
