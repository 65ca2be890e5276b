/*
 * Runs the launcher activity Splash under Robolectric against different activation outcomes,
 * choosing the server through the "pellera.activation.url" system property before the activity is
 * built. started() grants READ_PHONE_STATE, builds Splash and calls Host.run(4000) so the
 * activation check can finish. Each test then reads the status text, the visibility of the retry
 * and permission buttons, and the latest toast. The no-network case clears the active network on
 * the shadow ConnectivityManager, and the permission case delivers a denial by calling
 * onRequestPermissionsResult directly.
 */
package com.pellera.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.pellera.antivirus.utils.SharedPreferenceHelper;
import com.pellera.antivirus.utils.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher Splash, its permission, the activation check and the retry. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The manifest's launcher is Splash, and it opens with its views. */
    @Test
    public void launcherFromManifestFindsItsViews() throws Exception {
        // The activity class is taken from the manifest's launch intent, so the assertion below
        // fails if another activity becomes the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals(Splash.class, activity.getClass());
        // Each of these views must be present in Splash's layout once setup has run.
        for (int id : new int[]{R.id.progress, R.id.progress_status, R.id.ask_permission, R.id.activation_retry}) {
            assertEquals(true, activity.findViewById(id) != null);
        }
    }

    @Test
    public void refusedByActivationServer() throws Exception {
        // The property must be set before started() builds Splash, so the activation check goes to
        // the server at this URL, which refuses the device.
        System.setProperty("pellera.activation.url",
                Host.standIn("stubs/activation/ActivationServer.java") + "/app/appService/checkActivation");
        Splash splash = started();
        assertEquals(app.getString(R.string.not_registered), text(splash, R.id.progress_status));
        // The read defaults to true, so the assertion passes only if Splash actually stored false,
        // not just because the key is absent.
        assertFalse(SharedPreferenceHelper.getSharedPreferenceBoolean(app, SharedPreferenceHelper.PREF_ACTIVATED, true));
        // A refused device stays on Splash: no other activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** An unreachable server shows the retry; the retry asks again, here a server that answers. */
    @Test
    public void unreachableServerShowsRetry() throws Exception {
        // The test treats this address as unreachable, so the check fails to connect instead of
        // getting an answer.
        System.setProperty("pellera.activation.url", "http://127.0.0.1:9/app/appService/checkActivation");
        Splash splash = started();
        assertEquals(app.getString(R.string.unable_server_deactivated), text(splash, R.id.progress_status));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.activation_retry).getVisibility());
        // The screen and the toast carry different strings: unable_server_deactivated in the
        // status, unable_server in the toast.
        assertEquals(app.getString(R.string.unable_server), ShadowToast.getTextOfLatestToast());

        // The property is switched before the click, so the not_registered result shows that the
        // retry reads the URL again and asks the new server.
        System.setProperty("pellera.activation.url",
                Host.standIn("stubs/activation/ActivationServer.java") + "/app/appService/checkActivation");
        splash.findViewById(R.id.activation_retry).performClick();
        Host.run(4000);
        assertEquals(app.getString(R.string.not_registered), text(splash, R.id.progress_status));
    }

    @Test
    public void noNetworkShowsRetry() {
        // A null active network makes the device look offline to Splash.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Splash splash = started();
        assertEquals(app.getString(R.string.unable_server), text(splash, R.id.progress_status));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.activation_retry).getVisibility());
        assertEquals(app.getString(R.string.turn_on_connectoin), ShadowToast.getTextOfLatestToast());
    }

    /** Refusing the phone-state permission shows why it is needed and the button to ask again. */
    @Test
    public void refusedPermissionShowsJustification() {
        // No permission is granted here, so setup leads Splash to request it, and the shadow
        // records the request.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // Robolectric does not answer permission requests by itself, so the result is delivered by
        // hand with the same request code and a denial.
        splash.onRequestPermissionsResult(Splash.REQUEST_ID_MULTIPLE_PERMISSIONS, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ask_permission).getVisibility());
        assertEquals(app.getString(R.string.justification_text), text(splash, R.id.progress_status));
    }

    private Splash started() {
        // Granting the permission before setup lets Splash go straight to the activation check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Host.run(4000);
        return splash;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
