/*
 * Feeds serialized ZCloudCommand messages to Zcloud.cloudCommand, as the engine hands them over.
 * Each test then checks what its commands leave behind: setting rows read through the settings
 * content URI, statistics, supported features and stored threats. setUp creates
 * ZcloudRunnerService and starts the providers; tearDown stops detection and destroys the service.
 * The command helpers use a fixed command id, so tests differ only in command type, name and
 * payload.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.pellera.antivirus.Host;
import com.prinevia.cloud.proto.CloudProtocol;
import com.prinevia.proto.zcloud.ZCloudProto;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.ThreatUtils;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Cloud commands as the engine hands them to Zcloud.cloudCommand, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZcloudCommandTest {
    private Application app;
    private ZcloudRunnerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Host.service(ZcloudRunnerService.class);
        Host.startProviders();
    }

    @After
    public void tearDown() throws Exception {
        ZDetectionInternal.stopAllDetection();
        Host.destroy(service);
    }

    /**
     * Wraps the zIPS payload, with id cmd-1 and the given type and name, into a ZCloudCommand and
     * passes its bytes straight to cloudCommand. Tests assert right after the call, so they expect
     * its effects to be visible when it returns.
     */
    static void command(CloudProtocol.CommandType type, ZipsZcloud.zips_command_names name,
                        ZipsZcloud.zIPSCommand.Builder command) {
        Zcloud.cloudCommand(ZCloudProto.ZCloudCommand.newBuilder()
                .setCommandInfo(ZCloudProto.CommandInfo.newBuilder()
                        .setCommandId("cmd-1").setCommandType(type).setZipsCommand(name))
                .setZipsCmd(command).build().toByteArray());
    }

    /**
     * Shorthand for ZIPS_COMMAND; only the GENERIC_COMMAND case uses the full overload.
     */
    static void command(ZipsZcloud.zips_command_names name, ZipsZcloud.zIPSCommand.Builder command) {
        command(CloudProtocol.CommandType.ZIPS_COMMAND, name, command);
    }

    /**
     * Threat types in the order getAllThreats returns them; the tests check only membership.
     */
    static List<ThreatType> storedThreats() {
        List<ThreatType> types = new ArrayList<>();
        for (Threat threat : ThreatUtils.getAllThreats()) {
            types.add(threat.getThreatType());
        }
        return types;
    }

    private String setting(String key) {
        // Each setting is a row at the settings URI with the key appended as its last path
        // segment; the value column holds it as text.
        try (Cursor cursor = app.getContentResolver().query(ZDetectionProvider.getContentUriSettings(app)
                .buildUpon().appendPath(key).build(), null, null, null, null)) {
            // Fails the test when the key has no row, instead of reading from an empty cursor.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow("value"));
        }
    }

    /**
     * Only detectionEngineState is set; every other field keeps its default.
     */
    private static ZipsZcloud.zIPSCommand.Builder appSettings(boolean engine) {
        return ZipsZcloud.zIPSCommand.newBuilder().setUpdateAppSettings(
                ZipsZcloud.zCommandUpdateAppSettings.newBuilder().setDetectionEngineState(engine));
    }

    @Test
    public void updateAppSettingsWritesTheEngineSettingRows() {
        command(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, appSettings(false));
        assertEquals("0", setting("detection_engine_state"));
        // Turning the engine off also writes 0 to detection_modified_from. It disables
        // STAT_DANGERZONE_ENABLED too, and since getBooleanStat defaults to true here, that stat
        // must be stored as false, not simply be missing.
        assertEquals("0", setting("detection_modified_from"));
        assertFalse(ZipsStatistics.getBooleanStat("STAT_DANGERZONE_ENABLED", true));

        // A second update turning the engine on writes 1 to the same row.
        command(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, appSettings(true));
        assertEquals("1", setting("detection_engine_state"));
    }

    @Test
    public void trmUpdateSetsFeaturesAndCustomer() {
        // One supported feature and a customer name in a single TRM update.
        command(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder()
                        .addSupportedFeatures(ZipsZcloud.SupportedFeatures.BLUEBORNE_VULNERABLE_SUPPORT)
                        .setCustomerInfo(ZipsZcloud.CustomerInfo.newBuilder().setName("Acme"))));

        assertTrue(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.VULNERABLE_BLUEBORNE));
        // VULNERABLE_OS was not in the list and must read as unsupported.
        assertFalse(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.VULNERABLE_OS));
        assertEquals("Acme", ZipsStatistics.getStat("STAT_CUSTOMER_NAME"));
        // The download date statistic is stamped with a positive value.
        assertTrue(ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") > 0);
    }

    /** Vulnerable goes to the engine as a threat and comes back stored; mitigated removes it. */
    @Test
    public void blueborneVulnerableStoresAndMitigatedRemovesTheThreat() {
        // vulnerable=true makes the threat appear among the stored threats by the time the next
        // line runs.
        command(ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE, ZipsZcloud.zIPSCommand.newBuilder()
                .setBlueborneVulnerable(ZipsZcloud.zCommandBlueborneVulnerable.newBuilder().setVulnerable(true)));
        assertTrue(storedThreats().contains(ThreatType.BLUEBORNE_VULNERABLE));

        // vulnerable=false removes it again.
        command(ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE, ZipsZcloud.zIPSCommand.newBuilder()
                .setBlueborneVulnerable(ZipsZcloud.zCommandBlueborneVulnerable.newBuilder().setVulnerable(false)));
        assertFalse(storedThreats().contains(ThreatType.BLUEBORNE_VULNERABLE));
    }

    /** A wipe, a generic command and a malformed payload change nothing and throw nothing. */
    @Test
    public void wipeGenericAndMalformedCommandsLeaveStoredState() {
        // A threat is stored first, so the checks at the end can show it survived the commands
        // below.
        command(ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE, ZipsZcloud.zIPSCommand.newBuilder()
                .setBlueborneVulnerable(ZipsZcloud.zCommandBlueborneVulnerable.newBuilder().setVulnerable(true)));

        // COMMAND_WIPE with an empty payload.
        command(ZipsZcloud.zips_command_names.COMMAND_WIPE, ZipsZcloud.zIPSCommand.newBuilder());
        // An app-settings payload that would turn the engine off, sent as GENERIC_COMMAND instead
        // of ZIPS_COMMAND.
        command(CloudProtocol.CommandType.GENERIC_COMMAND, ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS,
                appSettings(false));
        // Three bytes that do not form a valid command message; the call must return without
        // throwing.
        Zcloud.cloudCommand(new byte[]{(byte) 0xff, 1, 2});

        // The engine setting still reads 1, so the off value in the generic command was not
        // applied, and the threat is still stored.
        assertEquals("1", setting("detection_engine_state"));
        assertTrue(storedThreats().contains(ThreatType.BLUEBORNE_VULNERABLE));
    }
}
