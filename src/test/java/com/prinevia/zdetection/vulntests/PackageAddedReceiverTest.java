/*
 * Starts the SDK without a login and delivers a package-removed broadcast straight to
 * PackageAddedReceiver. It then waits for the log line that shows the removal was reported, and
 * checks that doRemovedCheck logged no exception.
 */
package com.prinevia.zdetection.vulntests;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PackageAddedReceiverTest {

    @After
    public void stop() {
        SdkHost.stop();
    }

    @Test
    public void removedPackageSendsTheMitigationEvent() {
        // Each test uses its own BSSID; this one is not shared with the Wi-Fi receiver tests.
        Application app = SdkHost.start("02:aa:00:00:00:04", "192.168.1.1", false);
        // Robolectric registers the manifest's receiver without its <data android:scheme="package">,
        // so the host hands the broadcast to it as Android would.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"));
        // Calls onReceive on each registered PackageAddedReceiver with the same intent. If none is
        // registered, nothing is delivered and the wait below fails.
        shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof PackageAddedReceiver)
                .forEach(w -> w.broadcastReceiver.onReceive(app, removed));
        boolean sent = false;
        // Polls the log for at most 50 steps of Host.run(100) and stops as soon as the message
        // appears.
        for (int i = 0; i < 50 && !sent; i++) {
            com.pellera.antivirus.Host.run(100);
            sent = ShadowLog.getLogs().stream().anyMatch(
                    l -> l.msg.contains("malwareThreatRemoved() package=com.example.gone"));
        }
        assertTrue(sent);
        // Also fails if doRemovedCheck logged an exception, even when the report was sent.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("Exception in doRemovedCheck")));
    }
}
