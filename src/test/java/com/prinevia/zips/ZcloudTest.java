/*
 * Exercises Zcloud's other entry points against a started ZcloudRunnerService: cloud commands
 * given as serialized ZCloudCommand bytes, zips events passed to notifyZipsEvent, and the HTTP and
 * hashing helpers in ZIAPClientConnection and ZIAPAndroidInterface. Threats reach the test through
 * one lambda callback, which appends to the threats and uris lists. startSdk registers that
 * callback after stopping all earlier detection, and stop removes it. After sending, tests call
 * Host.run(300), and only then read the lists or the shared preference that the blueborne handler
 * writes.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.pellera.antivirus.Host;
import com.prinevia.cloud.proto.CloudProtocol;
import com.prinevia.proto.zcloud.ZCloudProto;
import com.prinevia.zdetection.ThreatEventBuilder;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Cloud commands and engine events through Zcloud and the libzcloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZcloudTest {
    private final List<Threat> threats = new ArrayList<>();
    private final List<Uri> uris = new ArrayList<>();
    /**
     * Records each report's uri and threat together, so index i of both lists always belongs to
     * the same report.
     */
    private final ThreatCallback callback = (uri, threat) -> {
        uris.add(uri);
        threats.add(threat);
    };
    private Context app;

    @Before
    public void startSdk() {
        app = RuntimeEnvironment.getApplication();
        // Clears callbacks left by earlier tests, so the lists receive only this test's threats.
        ZDetectionInternal.stopAllDetection();
        Host.startProviders();
        Host.service(ZcloudRunnerService.class);
        ZDetectionInternal.startDetection(app, callback);
    }

    @After
    public void stop() {
        ZDetectionInternal.stopDetection(callback);
    }

    /**
     * The command id "c1" is arbitrary. The name decides which handler the command goes to, but
     * the blueborne payload is attached whatever the name is, so a test can pair a payload with a
     * name that does not match it.
     */
    private static byte[] blueborneCommand(ZipsZcloud.zips_command_names name, boolean vulnerable) {
        return ZCloudProto.ZCloudCommand.newBuilder()
                .setCommandInfo(ZCloudProto.CommandInfo.newBuilder().setCommandId("c1")
                        .setCommandType(CloudProtocol.CommandType.ZIPS_COMMAND).setZipsCommand(name))
                .setZipsCmd(ZipsZcloud.zIPSCommand.newBuilder().setBlueborneVulnerable(
                        ZipsZcloud.zCommandBlueborneVulnerable.newBuilder().setVulnerable(vulnerable)))
                .build().toByteArray();
    }

    private boolean vulnerableStored() {
        // Reads the flag from the "vulnerable_bb" preferences file; it is false when the flag was
        // never written.
        return app.getSharedPreferences("vulnerable_bb", Context.MODE_PRIVATE).getBoolean("vulnerable_bb", false);
    }

    @Test
    public void cloudCommandReachesItsHandler() {
        Zcloud.cloudCommand(blueborneCommand(ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE, true));
        Host.run(300);
        assertTrue(vulnerableStored());
        // the handler reports the new vulnerability as a threat through the engine
        assertEquals(1, threats.size());
        assertEquals(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE_VALUE, threats.get(0).getThreatInternalID());
    }

    @Test
    public void otherCommandsAndBadPayloadsReachNoHandler() {
        byte[] command = blueborneCommand(ZipsZcloud.zips_command_names.COMMAND_WIPE, true);
        Zcloud.cloudCommand(command);
        // Corrupts the first byte of the same buffer, so the second call sends a damaged payload
        // instead of the command sent before it.
        command[0] = (byte) 0xff;
        Zcloud.cloudCommand(command);
        // Lets any queued handling run first, so the empty checks below cannot pass just because
        // the work had not run yet.
        Host.run(300);
        assertFalse(vulnerableStored());
        assertTrue(threats.isEmpty());
    }

    @Test
    public void threatEventComesBackAsReportedThreat() {
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ThreatEventBuilder.create()
                .setAttackerIp("10.0.0.66").setAttackerMac("66:66:66:66:66:66")
                .setGwIp("10.0.0.1").setGwMac("11:11:11:11:11:11")
                .buildNetworkThreatEvent(ZipsZcloud.threat_type.ARP_MITM_VALUE));
        Host.run(300);
        assertEquals(1, threats.size());
        Threat threat = threats.get(0);
        assertEquals(ZipsZcloud.threat_type.ARP_MITM_VALUE, threat.getThreatInternalID());
        // the stand-in hands the attacker on, and the threat is stored before it is reported
        assertTrue(((com.prinevia.zdetection.db.model.Threat) threat).threatForensicJSON.contains("10.0.0.66"));
        assertTrue(uris.get(0) != null);
    }

    /** The engine's HTTP requests go out with the method it asks for, with or without a body. */
    @Test
    public void httpRequestUsesItsMethod() throws Exception {
        // Port 0 lets the system pick a free port, which is read back a few lines below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before the answer. The handler echoes the request
            // method as the response body, so the test can see which method went out.
            exchange.getRequestBody().readAllBytes();
            byte[] method = exchange.getRequestMethod().getBytes();
            exchange.sendResponseHeaders(200, method.length);
            exchange.getResponseBody().write(method);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            // With the fourth argument set to 3, the request must be a PUT both with the empty
            // body and with "x". With 0 and a null body, it must be a GET, as the assertions below
            // require.
            JniHTTPResponse put = ZIAPClientConnection.ziapHTTPSConnection(false, 0, port, 3, "/", "127.0.0.1", null, "");
            JniHTTPResponse putWithBody = ZIAPClientConnection.ziapHTTPSConnection(false, 0, port, 3, "/", "127.0.0.1", null, "x");
            JniHTTPResponse get = ZIAPClientConnection.ziapHTTPSConnection(false, 0, port, 0, "/", "127.0.0.1", null, null);
            assertEquals("PUT", new String(put.body));
            assertEquals("PUT", new String(putWithBody.body));
            assertNull(get.exception);
            assertEquals("GET", new String(get.body));
        } finally {
            // Stopping the server with delay 0 inside finally frees its port even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void sha256HashKeepsLeadingZeros() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                ZIAPAndroidInterface.getSHA256Hash("abc".getBytes(), 3));
    }
}
