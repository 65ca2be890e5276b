/*
 * Checks that a package-removed broadcast deletes only the ThreatDetails row of the removed
 * package. The test installs one package, inserts three rows, then asks the package manager for
 * the manifest's receivers of ACTION_PACKAGE_REMOVED and calls each one's onReceive by hand before
 * reading the table back. The database singleton is destroyed both before and after each test, so
 * every run starts from a fresh instance.
 */
package com.pellera.antivirus.boradcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A removed package takes its threat row with it; other rows stay. */
@RunWith(RobolectricTestRunner.class)
public class UninstallBroadCastTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void tearDown() {
        AntiVirusDatabase.destroyInstance();
    }

    @Test
    public void removedPackageDeletesItsRow() throws Exception {
        PackageInfo kept = new PackageInfo();
        kept.packageName = "com.example.kept";
        kept.applicationInfo = new ApplicationInfo();
        kept.applicationInfo.packageName = kept.packageName;
        shadowOf(app.getPackageManager()).installPackage(kept);
        // Row 1 names the removed package; row 2 names the installed package in upper case and row
        // 3 has no package name, and both must survive.
        AntiVirusDatabase.getAppDatabase(app).threatDetailsDao().insertAll(
                row(1, "com.example.gone"), row(2, "COM.EXAMPLE.KEPT"), row(3, null));

        // Android hands the broadcast to the manifest's receivers for it (Robolectric drops their data scheme)
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"));
        List<String> receivers = new ArrayList<>();
        // Each listed receiver is built through its public no-argument constructor, so a receiver
        // without one makes newInstance throw and the test fail.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(removed, 0)) {
            receivers.add(info.activityInfo.name);
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getConstructor().newInstance()).onReceive(app, removed);
        }
        // Fails if UninstallBroadCast is not registered in the manifest for this action.
        assertTrue(receivers.contains(UninstallBroadCast.class.getName()));

        List<Integer> left = new ArrayList<>();
        for (ThreatDetails details : AntiVirusDatabase.getAppDatabase(app).threatDetailsDao().getAll()) {
            left.add(details.getUid());
        }
        // List.of(2, 3) compares in order, so getAll must return the remaining rows in uid order.
        assertEquals(List.of(2, 3), left);
    }

    /**
     * Only uid and package name are set; every other field keeps its default.
     */
    private static ThreatDetails row(int uid, String pkgName) {
        ThreatDetails details = new ThreatDetails();
        details.setUid(uid);
        details.setPkgName(pkgName);
        return details;
    }
}
