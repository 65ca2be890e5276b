/*
 * Drives Zcloud.runnerEvent with serialized internal events and checks the single command each one
 * produces. Every event is wrapped in a CloudProtocol.Event whose header carries the type
 * ZIPS_INTERNAL_EVENT and the event's name. ShadowZcloud keeps what is sent in static lists, which
 * setUp clears, so answer() can insist on exactly one reply per test. setUp starts the providers
 * and the ZcloudRunnerService before any event is sent, because the version-data check counts a
 * database the service extracts and the native-state test reads the service's state. tearDown
 * stops all detection and destroys the service, so callbacks and service state do not carry over
 * into the next test.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pellera.antivirus.Host;
import com.prinevia.cloud.proto.CloudProtocol;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Internal events as the engine hands them to Zcloud.runnerEvent; answers are read from ShadowZcloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowZcloud.class, ShadowZcloud.ShadowZips.class})
public class ZcloudEventTest {
    // Robolectric's application, whose system services, package manager and files dir the tests
    // fill before they send events.
    private Application app;
    // The running service: updateNativeStateMovesTheEngineState reads its detection state, and
    // tearDown destroys it.
    private ZcloudRunnerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Host.service(ZcloudRunnerService.class);
        Host.startProviders();
        // ShadowZcloud's lists are static, so they are emptied here; answers left from an earlier
        // test would otherwise break the one-answer check in answer().
        ShadowZcloud.commands.clear();
        ShadowZcloud.events.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Removes any detection callbacks that are still registered, so the next test starts with
        // none.
        ZDetectionInternal.stopAllDetection();
        Host.destroy(service);
    }

    // The name and payload are not checked against each other here, so each test must pair an
    // event name with its matching action field.
    private static void event(ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent.Builder event) {
        Zcloud.runnerEvent(CloudProtocol.Event.newBuilder()
                .setHeader(CloudProtocol.EventHeader.newBuilder()
                        .setType(CloudProtocol.EventType.ZIPS_INTERNAL_EVENT).setZipsInternalEventName(name))
                .setZipsInternalEvent(event).build().toByteArray());
    }

    /** The one answer sent, which must carry the given internal command name. */
    private static ZipsInternal.zIPSCommand answer(ZipsInternal.zips_command_names name) {
        // Exactly one command must have been sent: no reply, or a second one, fails here before
        // any field is read.
        assertEquals(1, ShadowZcloud.commands.size());
        CloudProtocol.Command command = ShadowZcloud.commands.get(0);
        assertEquals(CloudProtocol.CommandType.ZIPS_INTERNAL_COMMAND, command.getHeader().getType());
        assertEquals(name, command.getHeader().getZipsInternalCommandName());
        return command.getZipsInternalCommand();
    }

    @Test
    public void listAccessPointsAnswersWithTheScannedNetworks() {
        ScanResult result = new ScanResult();
        result.BSSID = "aa:bb:cc:dd:ee:ff";
        result.SSID = "Cafe";
        result.capabilities = "[WPA2-PSK]";
        result.frequency = 2412;
        // Robolectric's WifiManager shadow returns this single result as the scan results, which
        // the handler must report as one access point.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(result));

        // The timestamp is arbitrary; only the SSID and frequency are checked in the answer.
        event(ZipsInternal.zips_event_names.EVENT_LIST_ACCESSPOINTS, ZipsInternal.zIPSEvent.newBuilder()
                .setActionListWifiAccessPoints(ZipsInternal.zEventListWifiAccessPoints.newBuilder().setTimestamp(1)));

        ZipsInternal.AccessPointList list = answer(ZipsInternal.zips_command_names.COMMAND_LIST_ACCESSPOINTS)
                .getResponseListWifiAccessPoints().getAplist();
        assertEquals(1, list.getAccesspointsCount());
        assertEquals("Cafe", list.getAccesspoints(0).getSsid());
        assertEquals(2412, list.getAccesspoints(0).getFrequency());
    }

    @Test
    public void listInstalledAppsAnswersWithThePackages() {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "2.1";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // Installed through the PackageManager shadow so that the handler's package listing sees
        // it next to the test app.
        shadowOf(app.getPackageManager()).installPackage(notes);

        event(ZipsInternal.zips_event_names.EVENT_LIST_INSTALLED_APPS, ZipsInternal.zIPSEvent.newBuilder());

        List<String> apps = new ArrayList<>();
        for (ZipsInternal.InstalledAppList.InstalledApp installed : answer(ZipsInternal.zips_command_names.COMMAND_LIST_INSTALLED_APPS)
                .getResponseListInstalledApps().getApplist().getAppsList()) {
            // Each entry is flattened to "package version", so the checks below can use contains
            // whatever the list order.
            apps.add(installed.getPackageName() + " " + installed.getVersion());
        }
        assertTrue(apps.toString(), apps.contains("com.example.notes 2.1"));
        // The test application itself must be listed as well, with the version name 1.0.
        assertTrue(apps.toString(), apps.contains(app.getPackageName() + " 1.0"));
    }

    @Test
    public void getVersionDataAnswersWithTheAppAndItsEngineFiles() throws Exception {
        // Holds the three bytes "abc", so the hash the handler reports for this file is known in
        // advance.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "malware.zee9"))) {
            out.write("abc".getBytes("UTF-8"));
        }
        // An empty file of another kind, which must not be counted among the engine files, as the
        // count of 2 below shows.
        new File(app.getFilesDir(), "notes.txt").createNewFile();

        event(ZipsInternal.zips_event_names.EVENT_GET_VERSION_DATA, ZipsInternal.zIPSEvent.newBuilder());

        ZipsInternal.VersionData data = answer(ZipsInternal.zips_command_names.COMMAND_GET_VERSION_DATA)
                .getResponseGetVersionFiles().getVersionData();
        assertEquals(app.getPackageName(), data.getApplicationBundleId());
        assertEquals("1.0", data.getApplicationVersionDistribution());
        assertEquals("1", data.getApplicationVersionNumber());
        // the engine files: the one written here and the ZBLB database extracted at the service's start
        assertEquals(2, data.getFilesCount());
        // The two files come in no fixed order, so the zee9 file is picked by name: index 0 when
        // the first entry is it, otherwise index 1.
        ZipsInternal.VersionData.VersionFile zee9 = data.getFiles(data.getFiles(0).getName().equals("malware.zee9") ? 0 : 1);
        assertEquals("malware.zee9", zee9.getName());
        // The hex SHA-256 of "abc", the same value ZcloudTest expects from getSHA256Hash for those
        // bytes.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", zee9.getHash());
    }

    /** GetUserEmail is recognised and answered with nothing; a malformed buffer is dropped. */
    @Test
    public void getUserEmailAndMalformedEventsSendNothing() {
        event(ZipsInternal.zips_event_names.EVENT_GET_USER_EMAIL, ZipsInternal.zIPSEvent.newBuilder());
        // A three-byte buffer that starts with 0xff and is not a valid Event; runnerEvent must
        // drop it without throwing and without sending a command.
        Zcloud.runnerEvent(new byte[]{(byte) 0xff, 1, 2});
        assertTrue(ShadowZcloud.commands.isEmpty());
    }

    @Test
    public void reportAttackStoresTheThreatAndTellsTheCallback() {
        final List<Threat> heard = new ArrayList<>();
        ThreatCallback callback = new ThreatCallback() {
            @Override
            public void onThreat(Uri uri, Threat threat) {
                heard.add(threat);
            }
        };
        // The callback is registered for ARP_MITM, which is the type the reported attack carries.
        ZDetectionInternal.startDetection(app, ThreatType.ARP_MITM, callback);
        try {
            // The attack asks for the ALERT_USER response, and the test later sees this as
            // isAlertVisible on the delivered threat.
            event(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK, ZipsInternal.zIPSEvent.newBuilder()
                    .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder()
                            .setAttackInformation(ZipsInternal.ThreatInformation.newBuilder()
                                    .setType(ZipsZcloud.threat_type.ARP_MITM).setAttackerIp("10.0.0.66")
                                    .setAttackTime(1000).addResponses(ZipsZcloud.response_type.ALERT_USER))));
        } finally {
            // Unregistered in finally, so a failing event call does not leave the callback
            // registered for later tests.
            ZDetectionInternal.stopDetection(callback);
        }

        assertEquals(1, heard.size());
        assertTrue(heard.get(0).isAlertVisible());
        // The attacker IP is read through the database model class, so the callback must receive a
        // threat of that type.
        assertEquals("10.0.0.66", ((com.prinevia.zdetection.db.model.Threat) heard.get(0)).getAttackerIP());
        // Exactly one threat must be stored, and it must be of type ARP_MITM, as read through
        // ZcloudCommandTest's helper.
        assertEquals(Collections.singletonList(ThreatType.ARP_MITM), ZcloudCommandTest.storedThreats());
    }

    @Test
    public void updateNativeStateMovesTheEngineState() {
        nativeState(ZipsInternal.NativeState.DETECTION_ENGINE_RUNNING);
        assertEquals(ZEngineState.DETECTING, service.getDetectionState().engineState);

        nativeState(ZipsInternal.NativeState.DETECTION_ENGINE_NOT_RUNNING);
        assertEquals(ZEngineState.NOT_DETECTING, service.getDetectionState().engineState);
    }

    private void nativeState(ZipsInternal.NativeState state) {
        event(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE, ZipsInternal.zIPSEvent.newBuilder()
                .setActionUpdateNativeState(ZipsInternal.zEventUpdateNativeState.newBuilder().setState(state)));
        // Runs the work queued on the main looper, so the state update is in place before the test
        // reads the service's engine state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
