/*
 * Checks the dashboard LoadingActivity twice: its device figures and first-start warning, and a
 * quick scan that finds an installed app whose APK's MD5 is on a local lookup server's list.
 * Permissions are granted before each test. Afterwards the detection state is set back to not
 * running and SdkHost.reset is called, so nothing carries into the next test.
 */
package com.pellera.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;
import com.pellera.antivirus.utils.SharedPreferenceHelper;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.UpdateCloudUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

/** The dashboard's figures and warning, and the quick scan. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        ZDetectionInternal.updateDetectionState(null, new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR));
        SdkHost.reset();
    }

    /** Apps, files, RAM and storage are shown, and the first start warns to scan until OK is pressed. */
    @Test
    public void dashboardShowsDeviceFigures() throws Exception {
        // One file in Music/a and one in Music: the expected count of 2 shows that files in
        // subfolders are counted too.
        File dir = new File(Environment.getExternalStorageDirectory(), "Music/a");
        dir.mkdirs();
        Files.write(new File(dir, "one.mp3").toPath(), new byte[1]);
        Files.write(new File(dir.getParentFile(), "two.mp3").toPath(), new byte[1]);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 bytes is 3 GiB, shown as "3 Gb"; availMem 3L << 19 is 1,572,864 bytes, shown in
        // total_usage as "1.5 Mb".
        memory.totalMem = 3L << 30;
        memory.availMem = 3L << 19;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(String.valueOf(app.getPackageManager().getInstalledApplications(0).size()),
                text(activity, R.id.installed_app_count));
        assertEquals("2", text(activity, R.id.total_files_count));
        assertEquals("3 Gb", text(activity, R.id.total_ram));
        assertEquals("1.5 Mb", text(activity, R.id.total_usage));
        // Internal storage reads as two sizes with units, split by a slash, such as "12.5 Gb/64
        // Gb".
        assertTrue(text(activity, R.id.internal_storage).matches("[0-9.]+ \\w+/[0-9.]+ \\w+"));

        // On first start the dashboard shows the scan warning; OK must close it and store
        // PREF_FIRST_TIME, which is read back with a default of false so only a stored true
        // passes.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.scan_recommend), ((TextView) warning.findViewById(R.id.title)).getText().toString());
        warning.findViewById(R.id.ok_action).performClick();
        assertFalse(warning.isShowing());
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(app, SharedPreferenceHelper.PREF_FIRST_TIME, false));
    }

    /** A tapped quick scan is the only scan and finds the one listed app of the hash lookup stand-in: banner, count, row, and loading stops once. */
    @Test
    public void quickScanFindsMaliciousApp() throws Exception {
        File apk = new File(app.getFilesDir(), "bad.apk");
        // The APK bytes are not a real package; the lookup only compares their MD5, and installApp
        // points com.example.bad's source dir at this file.
        Files.write(apk.toPath(), "not a real apk".getBytes(StandardCharsets.UTF_8));
        Host.installApp("com.example.bad", "Bad App", apk.getPath());
        File list = new File(app.getFilesDir(), "malicious.txt");
        // %032x pads the hash to 32 hex digits, which BigInteger would otherwise drop when the
        // digest starts with zero bits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))));
        Files.write(list.toPath(), md5.getBytes(StandardCharsets.UTF_8));
        // The lookup server reads the list file and serves /samples/query; the URL is set before
        // the activity starts, so the scan uses it.
        UpdateCloudUrls.malwareUrl = Host.standIn("stubs/malwarelookup/MalwareLookupServer.java", list.getPath()) + "/samples/query";

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        SdkHost.startScanService();
        // The state is set as if the SDK had loaded before the quick scan is tapped.
        ZDetectionInternal.updateDetectionState(null, new DetectionState(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR));
        activity.findViewById(R.id.quick_scan).performClick();
        // Five seconds on the looper and background threads let the scan, the lookup and the
        // database write finish.
        Host.run(5000);

        assertEquals("1", text(activity, R.id.threats));
        assertEquals("Your device is not safe", text(activity, R.id.strt_btn));
        // Splitting with limit -1 keeps a trailing empty piece, so the number of pieces minus one
        // counts the occurrences; one means loading stopped once.
        assertEquals(1, text(activity, R.id.quickscan_text).split("Stopping load.", -1).length - 1);
        // Exactly one onScanStart() log line shows that the tapped quick scan was the only scan
        // started.
        assertEquals(1, ShadowLog.getLogsForTag("LoadingActivity").stream().filter(l -> l.msg.startsWith("onScanStart()")).count());
        List<ThreatDetails> rows = AntiVirusDatabase.getAppDatabase(app).threatDetailsDao().getAll();
        assertEquals(1, rows.size());
        assertEquals("com.example.bad", rows.get(0).getPkgName());
        // The description names the label given to installApp, and the row is removable since it
        // has a package.
        assertTrue(rows.get(0).getDesc().contains("Bad App"));
        assertTrue(rows.get(0).isRemovable());
    }

    private static String text(LoadingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
