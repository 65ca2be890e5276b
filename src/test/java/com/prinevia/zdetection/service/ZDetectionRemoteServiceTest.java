/*
 * Binds ZDetectionRemoteService as a client app would and drives the compromised-device tester to
 * see which remote callbacks receive the threat. bind() stops detection, starts the providers and
 * both SDK services, binds with BIND_AUTO_CREATE and returns the interface that onServiceConnected
 * stored. It returns null if no connection happened during the run. collect wraps a list in a
 * ThreatCallbackRemote stub that records each threat's JSON text. Each test fires the tester again
 * after stopDetecting and expects that call to add nothing.
 */
package com.prinevia.zdetection.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pellera.antivirus.Host;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.remote.ThreatCallbackRemote;
import com.prinevia.zdetection.api.v1.remote.ZDetectionRemote;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Another app binds the remote service and asks it to report compromised-device threats. */
@RunWith(RobolectricTestRunner.class)
public class ZDetectionRemoteServiceTest {

    private static ZDetectionRemote bind() {
        Context app = RuntimeEnvironment.getApplication();
        // Stopping detection first keeps callbacks from an earlier test from receiving this test's
        // threats.
        ZDetectionInternal.stopAllDetection();
        Host.startProviders();
        Host.service(ZcloudRunnerService.class);
        Host.service(ZDetectionRemoteService.class);
        // A one-element array lets the anonymous connection store the interface, since it cannot
        // assign a local variable.
        final ZDetectionRemote[] remote = new ZDetectionRemote[1];
        app.bindService(new Intent(app, ZDetectionRemoteService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                remote[0] = ZDetectionRemote.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs during this call; before it, remote[0] is still null.
        Host.run(200);
        return remote[0];
    }

    private static ThreatCallbackRemote collect(final List<String> received) {
        return new ThreatCallbackRemote.Stub() {
            @Override
            public void onThreat(String threatUri, String threatData) {
                received.add(threatData);
            }
        };
    }

    @Test
    public void boundServiceForwardsThreatsAsJson() throws Exception {
        ZDetectionRemote remote = bind();
        final List<String> received = new ArrayList<>();
        ThreatCallbackRemote callback = collect(received);
        remote.detectDeviceCompromised(callback);
        ZDetection.createZDetectionTester().testDeviceCompromised();
        Host.run(300);
        remote.stopDetecting(callback);
        ZDetection.createZDetectionTester().testDeviceCompromised();
        Host.run(300);

        // Only the first tester call is delivered; the one after stopDetecting adds nothing.
        assertEquals(1, received.size());
        JSONObject threat = new JSONObject(received.get(0));
        // The tester's compromised-device threat arrives with the DEVICE_ROOTED type value.
        assertEquals(ThreatType.DEVICE_ROOTED.getValue(), threat.getInt("ThreatInternalID"));
        assertTrue(threat.getString("HumanThreatName").length() > 0);
    }

    /** A callback gets only the threats of its own detections, and stopDetecting ends all of them. */
    @Test
    public void threatsReachOnlyTheirCallbackUntilItStops() throws Exception {
        ZDetectionRemote remote = bind();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        ThreatCallbackRemote firstCallback = collect(first);
        remote.detectDeviceCompromised(firstCallback);
        // The first callback is registered for two kinds, yet the compromised-device threat must
        // reach it only once.
        remote.detectRogueSSLCert(firstCallback);
        // The second callback watches malicious apps only, so it must receive nothing here.
        remote.detectMaliciousApp(collect(second));
        ZDetection.createZDetectionTester().testDeviceCompromised();
        Host.run(300);
        assertEquals(1, first.size());
        assertEquals(0, second.size());

        // after a stop, a new detection of another kind brings no compromised-device threat
        remote.stopDetecting(firstCallback);
        // Registering again for malicious apps must not bring back the stopped compromised-device
        // detection.
        remote.detectMaliciousApp(firstCallback);
        ZDetection.createZDetectionTester().testDeviceCompromised();
        Host.run(300);
        assertEquals(1, first.size());
    }
}
