package com.pellera.antivirus.boradcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 7: a removed package takes its threat row with it; other rows stay. */
@RunWith(RobolectricTestRunner.class)
public class UninstallBroadCastTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AntiVirusDatabase.destroyInstance();
    }

    @Test
    public void removedPackageDeletesItsRow() {
        PackageInfo kept = new PackageInfo();
        kept.packageName = "com.example.kept";
        kept.applicationInfo = new ApplicationInfo();
        kept.applicationInfo.packageName = kept.packageName;
        shadowOf(app.getPackageManager()).installPackage(kept);
        AntiVirusDatabase.getAppDatabase(app).threatDetailsDao().insertAll(
                row(1, "com.example.gone"), row(2, "COM.EXAMPLE.KEPT"), row(3, null));

        // the manifest's receiver for PACKAGE_REMOVED
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        List<Integer> left = new ArrayList<>();
        for (ThreatDetails details : AntiVirusDatabase.getAppDatabase(app).threatDetailsDao().getAll()) {
            left.add(details.getUid());
        }
        assertEquals(List.of(2, 3), left);
    }

    private static ThreatDetails row(int uid, String pkgName) {
        ThreatDetails details = new ThreatDetails();
        details.setUid(uid);
        details.setPkgName(pkgName);
        return details;
    }
}
