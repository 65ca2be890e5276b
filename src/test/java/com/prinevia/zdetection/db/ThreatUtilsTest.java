/*
 * Writes SDK threat rows straight into ZDetectionProvider with Cupboard and checks ThreatUtils'
 * queries over them. store builds each Threat with ThreatConverter from a report-attack protobuf
 * event, so every row takes the shape of a reported attack. The test starts the providers and
 * initializes ZDetectionInternal before storing anything, and tearDown stops all detection
 * afterwards.
 */
package com.prinevia.zdetection.db;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pellera.antivirus.Host;
import com.prinevia.zdetection.converter.ThreatConverter;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Threat rows stored through ZDetectionProvider, as ReportAttackEventHandler stores them, read by ThreatUtils. */
@RunWith(RobolectricTestRunner.class)
public class ThreatUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ZDetectionInternal.stopAllDetection();
    }

    @Test
    public void threatRowWrittenThroughProviderIsReadBack() {
        Host.startProviders();
        ZDetectionInternal.init(app);
        // Two suspected-app rows for one package differ only in malware name and attack time (1000
        // and 2000).
        store(ZipsZcloud.threat_type.APK_SUSPECTED, "com.example.flashlight", "Android.Trojan.Old", 1000L);
        store(ZipsZcloud.threat_type.APK_SUSPECTED, "com.example.flashlight", "Android.Trojan.New", 2000L);
        // An ARP row with an empty package name counts among all threats but not among the
        // suspected apps.
        store(ZipsZcloud.threat_type.ARP_MITM, "", "", 3000L);

        // The package is given in upper case and the source in lower case while the rows store
        // lower-case package and "INSTALLED"; the newer row, time 2000, must be returned.
        Threat latest = ThreatUtils.findLatestThreat("COM.EXAMPLE.FLASHLIGHT", "installed");
        assertEquals("Android.Trojan.New", latest.getMalwareName());
        // store builds the path from the package name, so this is the path of the flashlight rows.
        assertEquals("/data/app/com.example.flashlight.apk", latest.getMalwarePath());
        // threats-apps holds only the suspected apps; threats holds every row
        assertEquals(2, ThreatUtils.getThreatsApps().size());
        assertEquals(3, ThreatUtils.getAllThreats().size());
    }

    private void store(ZipsZcloud.threat_type type, String packageName, String malwareName, long time) {
        // Malware source and path are set on every row, the ARP row included.
        Threat threat = ThreatConverter.createThreat(ZipsInternal.zEventReportAttack.newBuilder()
                .setAttackInformation(ZipsInternal.ThreatInformation.newBuilder()
                        .setType(type).setAttackTime(time).setPackageName(packageName)
                        .setMalwareName(malwareName).setMalwareSource("INSTALLED")
                        .setMalwarePath("/data/app/" + packageName + ".apk"))
                .build());
        // Each threat is inserted through the provider's threats URI.
        cupboard().withContext(app).put(ZDetectionProvider.getContentUriThreats(app), threat);
    }
}
