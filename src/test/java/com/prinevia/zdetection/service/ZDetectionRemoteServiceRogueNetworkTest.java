/*
 * Binds ZDetectionRemoteService through its remote interface and checks that a rogue network found
 * after a wifi connection reaches a ThreatCallbackRemote registered with detectRogueNetwork. The
 * vulntests SdkHost starts the app with one access point and gateway, later switches the
 * connection and sends the wifi-connected event, and stop() ends it after each test. Both lists
 * are written by callbacks and read by the test thread, so copy-on-write lists are used.
 */
package com.prinevia.zdetection.service;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pellera.antivirus.Host;
import com.prinevia.zdetection.api.v1.remote.ThreatCallbackRemote;
import com.prinevia.zdetection.api.v1.remote.ZDetectionRemote;
import com.prinevia.zdetection.vulntests.SdkHost;
import com.prinevia.zdetection.vulntests.karma.KarmaDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ZDetectionRemoteServiceRogueNetworkTest {

    @After
    public void stop() {
        SdkHost.stop();
    }

    @Test
    public void boundServiceDeliversARogueNetworkToTheRemoteCallback() throws Exception {
        Application app = SdkHost.start("02:aa:00:00:00:05", "192.168.1.1", true);
        Host.service(ZDetectionRemoteService.class);
        List<ZDetectionRemote> remote = new CopyOnWriteArrayList<>();
        app.bindService(new Intent(app, ZDetectionRemoteService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                remote.add(ZDetectionRemote.Stub.asInterface(binder));
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // The connection is expected during this run; if it did not happen, remote.get(0) throws.
        Host.run(200);
        List<String> received = new CopyOnWriteArrayList<>();
        remote.get(0).detectRogueNetwork(new ThreatCallbackRemote.Stub() {
            public void onThreat(String threatUri, String threatData) {
                received.add(threatData);
            }
        });
        // KarmaDetector runs at most once in 5 seconds; then the device joins a decoy-like access point.
        while (System.currentTimeMillis() - KarmaDetector.getLastScanTime() <= 5000) {
            Thread.sleep(200);
        }
        // The gateway IP stays the same while the access point's BSSID changes.
        SdkHost.connect("00:13:37:00:00:05", "192.168.1.1");
        SdkHost.sendWifiConnected();
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            Host.run(100);
        }
        // Exactly one threat must arrive, and its JSON must carry ThreatInternalID 38.
        assertTrue(received.size() == 1 && received.get(0).contains("\"ThreatInternalID\":38"));
    }
}
