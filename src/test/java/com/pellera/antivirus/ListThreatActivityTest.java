/*
 * Puts a network threat and an app threat into the app database, opens ListThreatActivity and
 * checks the rows, which of them shows the uninstall view and the intent that its tap starts.
 */
package com.pellera.antivirus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored threats listed, and the uninstall button of a removable one. */
@RunWith(RobolectricTestRunner.class)
public class ListThreatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Dropping the database instance keeps this test's rows out of the next test.
        AntiVirusDatabase.destroyInstance();
    }

    @Test
    public void listsThreatsAndAsksToUninstall() {
        AntiVirusDatabase.getAppDatabase(app).threatDetailsDao().insertAll(
                threat(1, "ARP MITM", null), threat(2, "Suspicious App Detected", "com.example.bad"));

        ListThreatActivity activity = Robolectric.buildActivity(ListThreatActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.threats_list);
        // The RecyclerView builds its rows only when laid out; a 1000 by 2000 box leaves room for
        // both, so getChildCount is 2.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        View network = list.getChildAt(0);
        View app = list.getChildAt(1);
        assertEquals("ARP MITM", ((TextView) network.findViewById(R.id.app_name)).getText().toString());
        // The threat with no package is not removable, so its uninstall view is hidden while the
        // app's is shown.
        assertEquals(View.INVISIBLE, network.findViewById(R.id.on_click).getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.on_click).getVisibility());

        app.findViewById(R.id.on_click).performClick();
        // The started activity is only recorded by the shadow, so its intent can be read here.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());
    }

    static ThreatDetails threat(int uid, String name, String pkgName) {
        ThreatDetails details = new ThreatDetails();
        details.setUid(uid);
        details.setName(name);
        details.setDesc(name + " found");
        details.setAttackTime(1000L);
        details.setPkgName(pkgName);
        // Removable exactly when there is a package to uninstall; the description is the name plus
        // " found".
        details.setRemovable(pkgName != null);
        return details;
    }
}
