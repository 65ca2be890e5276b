package com.prinevia.zdetection.vulntests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pellera.antivirus.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The real SafetyNet client, with no Play services on this device. */
@RunWith(RobolectricTestRunner.class)
public class SafetyNetCheckerTest {

    @Test
    public void attestationFailureIsLoggedAndNothingReported() {
        Application app = RuntimeEnvironment.getApplication();
        SafetyNetChecker.setApiKey(app, "api-key");
        for (int i = 0; i < 100 && !failureLogged(); i++) {
            Host.run(100);
        }

        assertTrue(failureLogged());
        assertFalse(app.getSharedPreferences("safety_net", 0).contains("basicIntegrity"));
    }

    private static boolean failureLogged() {
        return ShadowLog.getLogsForTag("ZDetection").stream()
                .anyMatch(log -> log.msg.contains("Error receiving SafetyNet response"));
    }
}
