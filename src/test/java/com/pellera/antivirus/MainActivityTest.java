/*
 * Drives MainActivity's five simulated-attack buttons under Robolectric and checks that each click
 * ends in ScanService as a stored ThreatDetails row and a notification. Each test initializes the
 * application, starts ScanService through SdkHost and only then builds the activity, so
 * ScanService is running before any click. The second test registers a local receiver for
 * "threat-event" to count how often a single rogue-access-point click is delivered. tearDown
 * resets the SDK's statics and the database singleton, so rows and callbacks from one test do not
 * reach the next.
 */
package com.pellera.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;
import com.pellera.antivirus.service.ScanService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** MainActivity's simulated attacks through the SDK's engine back to ScanService. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        SdkHost.reset();
    }

    /** Each of the five attacks is stored as a threat row and notified; the suspected APK shows its text. */
    @Test
    public void eachSimulatedAttackReachesScanService() {
        ZiapApplication.getInstance().initializeZiap();
        // initializeZiap must request ScanService; Robolectric only records started services and
        // does not run them, so the next line creates and starts ScanService by hand.
        assertEquals(ScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        SdkHost.startScanService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Holds the uids already matched to earlier clicks, so newRow can pick out the row that
        // the current click added.
        Set<Integer> seen = new HashSet<>();
        int[] buttons = {R.id.arp, R.id.rap, R.id.ssl, R.id.malware, R.id.compromised};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Host.run(300);
            List<ThreatDetails> rows = AntiVirusDatabase.getAppDatabase(app).threatDetailsDao().getAll();
            // The table must grow by exactly one row per click, so after the third button (ssl) it
            // holds 3 rows; the resource entry name labels which button failed.
            assertEquals(app.getResources().getResourceEntryName(buttons[i]), i + 1, rows.size());
            ThreatDetails row = newRow(rows, seen);
            // Notification id 1 is read after every click, so each new threat is expected to
            // replace the notification under that same id and carry the newest row's name.
            Notification latest = shadowOf(notifications).getNotification(1);
            assertEquals(row.getName(), latest.extras.getString(Notification.EXTRA_TEXT));
            if (buttons[i] == R.id.malware) {
                String shown = ((TextView) activity.findViewById(R.id.main_message)).getText().toString();
                assertFalse(shown.isEmpty());
                // The stored description has the app name where the on-screen text has "zIPS", so
                // the shown text is converted before comparing.
                assertEquals(row.getDesc(), shown.replace("zIPS", app.getString(R.string.app_name)));
            }
        }
    }

    /**
     * A rogue access point reaches two callbacks (critical and rogue network): the second finds its type stored,
     * keeps the one row, and is still notified and broadcast.
     */
    @Test
    public void repeatedThreatIsNotifiedAndBroadcastAgain() {
        ZiapApplication.getInstance().initializeZiap();
        SdkHost.startScanService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("threat-event"));

        activity.findViewById(R.id.rap).performClick();
        Host.run(300);
        assertEquals(1, AntiVirusDatabase.getAppDatabase(app).threatDetailsDao().getAll().size());
        // One click gives two broadcasts, one for each callback that receives the threat, while
        // the table still holds a single row.
        assertEquals(2, broadcasts.size());
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    /**
     * Set.add returns false for a uid already in seen, so earlier rows are skipped and the first
     * unseen uid is recorded and returned. With 1 and 2 in seen and rows [1, 2, 5], it returns row
     * 5. If every uid was already seen, the click added no new row and the AssertionError fails
     * the test.
     */
    private static ThreatDetails newRow(List<ThreatDetails> rows, Set<Integer> seen) {
        for (ThreatDetails row : rows) {
            if (seen.add(row.getUid())) {
                return row;
            }
        }
        throw new AssertionError("no new row");
    }
}
