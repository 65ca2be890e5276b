/*
 * Exercises the public ZDetection facade as the app calls it: detection-state callbacks, per-type
 * threat callbacks, the simulated-attack tester, a local malware scan and the licence key.
 * startSdk runs before every test: it stops all detection, destroys the app's database singleton,
 * starts the content providers and creates ZcloudRunnerService. This lets each test begin without
 * detection running and with a new database instance. Asynchronous results are awaited with
 * waitFor, which keeps calling Host.run until a condition holds or its round limit is used up.
 */
package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pellera.antivirus.Host;
import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;
import com.pellera.antivirus.service.ScanService;
import com.prinevia.config.ConfigFileController;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The SDK's public facade, called as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class ZDetectionTest {
    private Application app;
    /**
     * The service created in startSdk; only the login test calls onStartCommand on it.
     */
    private ZcloudRunnerService sdk;

    @Before
    public void startSdk() {
        app = RuntimeEnvironment.getApplication();
        // Detection is stopped before the providers and service start again, so callbacks from an
        // earlier test are not still registered.
        ZDetectionInternal.stopAllDetection();
        AntiVirusDatabase.destroyInstance();
        Host.startProviders();
        sdk = Host.service(ZcloudRunnerService.class);
    }

    /**
     * Every simulated attack carries these same gateway and device addresses.
     */
    private static ZSimulatedAttack attack() {
        ZSimulatedAttack attack = new ZSimulatedAttack();
        attack.setGatewayIP("1.1.1.1");
        attack.setGatewayMAC("11:11:11:11:11:11");
        attack.setIp("2.2.2.2");
        attack.setMac("33:33:33:33:33:33");
        return attack;
    }

    /**
     * Every expected state has NO_ERROR, so the login test also requires that no error state is
     * reported.
     */
    private static DetectionState state(ZCloudState cloud, ZEngineState engine) {
        return new DetectionState(cloud, engine, ZErrorState.NO_ERROR);
    }

    /**
     * Runs at most 100 rounds of Host.run(100) and returns early once the condition holds; it
     * never fails by itself, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Host.run(100);
        }
    }

    @Test
    public void stateCallbackHearsTheLogin() {
        List<DetectionState> states = new ArrayList<>();
        DetectionStateCallback callback = (oldState, newState) -> states.add(newState);
        ZDetection.addDetectionStateCallback(callback);
        // the started service logs in with the device's hash, as it does without a saved token
        sdk.onStartCommand(new Intent(app, ZcloudRunnerService.class), 0, 1);
        // Waits for four states: the one delivered at registration plus three changes.
        waitFor(() -> states.size() >= 4);
        // The callback is removed before asserting so later changes cannot extend the list; the
        // first entry is the state at registration and is left out of the comparison.
        ZDetection.removeDetectionStateCallback(callback);
        // the current state at once, then each change once
        assertEquals(List.of(state(ZCloudState.AUTHENTICATING, ZEngineState.NOT_DETECTING),
                state(ZCloudState.RUNNING, ZEngineState.NOT_DETECTING),
                state(ZCloudState.RUNNING, ZEngineState.DETECTING)), states.subList(1, states.size()));
    }

    @Test
    public void filteredCallbackGetsOnlyItsThreats() {
        List<ThreatType> got = new ArrayList<>();
        ThreatCallback callback = (uri, threat) -> got.add(threat.getThreatType());
        // The callback is registered for rogue networks only: the ARP threat must not reach it,
        // the first rogue access point must, and the one after stopDetecting must not, leaving
        // exactly one entry.
        ZDetection.detectRogueNetwork(app, callback);
        ZDetection.createZDetectionTester().testARPMITMThreat(attack());
        ZDetection.createZDetectionTester().testRogueAccessPointThreat(attack());
        ZDetection.stopDetecting(callback);
        ZDetection.createZDetectionTester().testRogueAccessPointThreat(attack());
        Host.run(300);
        assertEquals(List.of(ThreatType.ROGUE_ACCESS_POINT), got);
    }

    @Test
    public void simulatedArpAttackReachesTheAppsScanService() {
        // ScanService is created and started through Robolectric's service controller, which runs
        // onCreate and onStartCommand directly.
        ScanService service = Robolectric.buildService(ScanService.class,
                new Intent(app, ScanService.class)).create().startCommand(0, 1).get();
        // The test takes the service stopping itself as the sign that its startup work is done
        // before the attack is simulated.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        ZDetection.createZDetectionTester().testARPMITMThreat(attack());
        List<ThreatDetails> rows = AntiVirusDatabase.getAppDatabase(app).threatDetailsDao().getAll();
        assertEquals(1, rows.size());
        // The test expects the stored row's uid to equal the ARP_MITM type value.
        assertEquals(ThreatType.ARP_MITM.getValue(), rows.get(0).getUid());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
        // Stops ScanService's detection so its callback is not left registered.
        service.stopZiap();
    }

    @Test
    public void malwareScanReportsStartProgressAndCompletion() {
        List<String> events = new ArrayList<>();
        ZDetection.startMalwareScan(app, ScanType.LOCAL, new MalwareScanCallback() {
            @Override
            public void onScanStart(int count) {
                events.add("start " + count);
            }

            @Override
            public void onScanProgress(int count) {
                events.add("progress " + count);
            }

            @Override
            public void onMaliciousApp(MaliciousAppInfo info) {
                events.add("malicious " + info.packageName);
            }

            @Override
            public void onScanComplete() {
                events.add("complete");
            }

            @Override
            public void onScanError(Exception e) {
                events.add("error " + e);
            }
        });
        // Ends on "complete" or on any entry starting with "error", found by searching the whole
        // list's text.
        waitFor(() -> events.contains("complete") || events.toString().contains("error"));
        // The event list is the failure message, so a failed check prints the whole sequence.
        assertTrue(events.toString(), events.get(0).startsWith("start "));
        // At least one app must be scanned, shown by a progress count of 1.
        assertTrue(events.toString(), events.contains("progress 1"));
        assertEquals("complete", events.get(events.size() - 1));
    }

    @Test
    public void emptyLicenceKeyLeavesTheSdkUnlicensed() {
        // An empty key must not store a licence, and no login may follow from it.
        ZDetection.setLicenseKey(new byte[0], false);
        assertFalse(ConfigFileController.hasLicense());
        assertFalse(ConfigFileController.hasLogin());
    }
}
