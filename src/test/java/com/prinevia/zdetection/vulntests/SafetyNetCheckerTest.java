/*
 * Exercises SafetyNetChecker in two ways. With no Play services, setting an API key leads to an
 * attestation attempt that fails. The first test waits for that failure's log line and checks that
 * no basicIntegrity result was stored. The second test calls the private handleAttestationResponse
 * by reflection with a handmade JWS, while ShadowZcloud captures the events sent to the engine. It
 * then checks which threat types were sent, and in what order.
 */
package com.prinevia.zdetection.vulntests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.pellera.antivirus.Host;
import com.prinevia.cloud.proto.CloudProtocol;
import com.prinevia.zips.ShadowZcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The real SafetyNet client, with no Play services on this device. */
@RunWith(RobolectricTestRunner.class)
public class SafetyNetCheckerTest {

    @Test
    public void attestationFailureIsLoggedAndNothingReported() {
        Application app = RuntimeEnvironment.getApplication();
        SafetyNetChecker.setApiKey(app, "api-key");
        // Polls for at most 100 steps of Host.run(100), ending early once the log line appears.
        for (int i = 0; i < 100 && !failureLogged(); i++) {
            Host.run(100);
        }

        assertTrue(failureLogged());
        // A failed attestation must leave the safety_net preferences without a basicIntegrity
        // entry.
        assertFalse(app.getSharedPreferences("safety_net", 0).contains("basicIntegrity"));
    }

    /** The response the client hands over, as Play services would: a JWS whose payload holds the results. */
    @Test
    @Config(shadows = {ShadowZcloud.class, ShadowZcloud.ShadowZips.class})
    public void failedFirstCheckIsReported() throws Exception {
        // events is static and shared across tests, so it is emptied before the call.
        ShadowZcloud.events.clear();
        // Only the middle segment is built here: the JSON shown, Base64url-encoded without
        // padding, between fixed first and last segments. Both ctsProfileMatch and basicIntegrity
        // read false.
        final String jws = "eyJhbGciOiJSUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"ctsProfileMatch\":false,\"basicIntegrity\":false}".getBytes()) + ".c2lnbmF0dXJl";
        // Reflection is needed because the method is private; invoke gets null as its receiver, so
        // the method is static.
        Method handle = SafetyNetChecker.class.getDeclaredMethod("handleAttestationResponse",
                Context.class, SafetyNetApi.AttestationResponse.class);
        handle.setAccessible(true);
        handle.invoke(null, RuntimeEnvironment.getApplication(), new SafetyNetApi.AttestationResponse() {
            @Override
            public String getJwsResult() {
                return jws;
            }
        });

        // Maps each captured event to the type of its detected threat, keeping the order they were
        // sent in.
        List<ZipsZcloud.threat_type> threats = new ArrayList<>();
        for (CloudProtocol.Event event : ShadowZcloud.events) {
            threats.add(event.getZipsEvent().getThreatDetected().getType());
        }
        // One event for each failed check, the compatibility failure before the basic integrity
        // failure.
        assertEquals(List.of(ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING,
                ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY), threats);
    }

    private static boolean failureLogged() {
        return ShadowLog.getLogsForTag("ZDetection").stream()
                .anyMatch(log -> log.msg.contains("Error receiving SafetyNet response"));
    }
}
