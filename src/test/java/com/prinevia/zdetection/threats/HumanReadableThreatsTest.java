/*
 * Stores three threats built from attack reports through the threats content URI, reads them back
 * with ThreatUtils.getAllThreats and checks the display name and category each one yields. Two of
 * the types are expected to map to named network threats. ANDROID_BASIC_INTEGRITY is expected to
 * fall back to Unknown event and Unknown.
 */
package com.prinevia.zdetection.threats;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pellera.antivirus.Host;
import com.prinevia.zdetection.converter.ThreatConverter;
import com.prinevia.zdetection.db.ThreatUtils;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

/** Names and categories of stored threats, including the fallbacks for types missing from a table. */
@RunWith(RobolectricTestRunner.class)
public class HumanReadableThreatsTest {

    @After
    public void tearDown() {
        // Stops any detection left running after init.
        ZDetectionInternal.stopAllDetection();
    }

    @Test
    public void storedThreatsShowTheirNameAndCategory() {
        Application app = RuntimeEnvironment.getApplication();
        // The providers must be running before cupboard writes to the threats URI.
        Host.startProviders();
        ZDetectionInternal.init(app);
        for (threat_type type : new threat_type[] {threat_type.ARP_MITM, threat_type.UNSECURED_WIFI_NETWORK,
                threat_type.ANDROID_BASIC_INTEGRITY}) {
            cupboard().withContext(app).put(ZDetectionProvider.getContentUriThreats(app),
                    ThreatConverter.createThreat(ZipsInternal.zEventReportAttack.newBuilder()
                            .setAttackInformation(ZipsInternal.ThreatInformation.newBuilder().setType(type)).build()));
        }

        // Keyed by display name, so two threats with the same name would collapse into one entry;
        // the three expected names are distinct.
        Map<String, String> shown = new TreeMap<>();
        for (Threat threat : ThreatUtils.getAllThreats()) {
            shown.put(threat.getHumanThreatName(), threat.getHumanThreatType());
        }
        // Map.equals compares entries only, so the TreeMap matches the Map.of value whatever the
        // map class.
        assertEquals(Map.of("ARP MITM", "Network", "Unsecured Wi-Fi network", "Network",
                "Unknown event", "Unknown"), shown);
    }
}
