/*
 * Drives the dashboard through its permission check and its loading texts. answerPermissionCheck
 * plays the user's part: it pauses the dashboard, builds ZPermissionCheckActivity from the intent
 * the dashboard started, answers that activity's permission request with a grant or a denial, lets
 * the loopers run and resumes the dashboard. Loading texts follow
 * ZDetectionInternal.updateDetectionState, which is set through state, and await polls a view
 * until its text appears. tearDown sets the state back to not running and calls SdkHost.reset, so
 * each test starts from the same state.
 */
package com.pellera.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.pellera.antivirus.service.ScanService;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.UpdateCloudUrls;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

/** The dashboard's permission flow and its loading-state texts. */
@RunWith(RobolectricTestRunner.class)
public class LoadingStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        state(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
        SdkHost.reset();
    }

    /** A refused permission is listed and the ask view shown; asking again and granting starts zIAP. */
    @Test
    public void refusedPermissionAsksAgainAndGrantStartsZiap() {
        // setup runs the dashboard through create, start and resume, which starts the check
        // activity that answerPermissionCheck picks up.
        ActivityController<LoadingActivity> dashboard = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity activity = dashboard.get();
        answerPermissionCheck(dashboard, false);
        // After a denial the loading text lists each refused permission, here READ_PHONE_STATE.
        assertTrue(text(activity, R.id.loading_text).startsWith("You must accept the following permissions:"));
        assertTrue(text(activity, R.id.loading_text).contains(android.Manifest.permission.READ_PHONE_STATE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ask_permission).getVisibility());
        // No ScanService start is recorded while a permission is refused.
        assertNull(shadowOf(app).getNextStartedService());

        // The ask view starts a new check, which is answered this time with a grant.
        activity.findViewById(R.id.ask_permission).performClick();
        answerPermissionCheck(dashboard, true);
        assertEquals(View.GONE, activity.findViewById(R.id.ask_permission).getVisibility());
        // With the grant, the dashboard hides the ask view and starts ScanService.
        assertEquals(ScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** While a check is pending, a broadcast of its result action by anyone else is not taken as the answer. */
    @Test
    public void onlyTheCheckActivityAnswersThePermissionCheck() {
        ActivityController<LoadingActivity> dashboard = Robolectric.buildActivity(LoadingActivity.class).setup();
        // This broadcast carries the check's result action but comes from the application, not
        // from the check activity; after it runs, the real check must still be pending and
        // answerable.
        app.sendBroadcast(new Intent("permission.check.result"));
        Host.run(200);
        answerPermissionCheck(dashboard, true);
        assertEquals(View.GONE, dashboard.get().findViewById(R.id.ask_permission).getVisibility());
    }

    /** Authenticating, an error and authenticated, as the SDK moves its state during a scan. */
    @Test
    public void loadingTextsFollowDetectionState() {
        LoadingActivity activity = grantedDashboard();
        // Authenticating is set before the tap, so the first texts the scan shows are the
        // authenticating ones.
        state(ZCloudState.AUTHENTICATING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
        activity.findViewById(R.id.quick_scan).performClick();
        assertTrue(await(activity, R.id.authentication_text, "Authenticating").startsWith("Authenticating"));
        assertEquals("Loading zIAP...", text(activity, R.id.loading_text));
        assertEquals("Rooted: false", text(activity, R.id.rooted_text));
        // No error is set, so the error view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.error_text).getVisibility());

        state(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.AUTH_FAILED);
        // An AUTH_FAILED error shows as "Error: AUTH_FAILED" without another tap.
        assertEquals("Error: AUTH_FAILED", await(activity, R.id.error_text, "Error"));

        state(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR);
        // Once the state is running and detecting, a second tap reaches the fully loaded text and
        // hides the error view.
        activity.findViewById(R.id.quick_scan).performClick();
        assertEquals("Fully loaded...", await(activity, R.id.detection_text, "Fully loaded"));
        assertEquals("Authenticated!", text(activity, R.id.authentication_text));
        assertEquals(View.GONE, activity.findViewById(R.id.error_text).getVisibility());
    }

    /** On a rooted device loading stops at the root check. */
    @Test
    public void rootedDeviceStopsLoading() {
        // Build.TAGS of test-keys is what the dashboard reports as rooted here.
        ShadowBuild.setTags("test-keys");
        LoadingActivity activity = grantedDashboard();
        state(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR);
        activity.findViewById(R.id.quick_scan).performClick();
        assertEquals("Rooted: true - Stopping load.", await(activity, R.id.rooted_text, "Rooted"));
        // Loading stops before authentication, so its text stays empty.
        assertEquals("", text(activity, R.id.authentication_text));
    }

    private LoadingActivity grantedDashboard() {
        UpdateCloudUrls.malwareUrl = "http://127.0.0.1:1/samples/query";
        // The content provider is created before the dashboard starts.
        Host.startProviders();
        ActivityController<LoadingActivity> dashboard = Robolectric.buildActivity(LoadingActivity.class).setup();
        answerPermissionCheck(dashboard, true);
        return dashboard.get();
    }

    /** Runs the (translucent) check activity over the dashboard and answers its request as the user would. */
    private void answerPermissionCheck(ActivityController<LoadingActivity> dashboard, boolean grant) {
        // Pausing and later resuming the dashboard mirrors the check activity running over it and
        // then going away.
        dashboard.pause();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ZPermissionCheckActivity.class.getName(), intent.getComponent().getClassName());
        ZPermissionCheckActivity check = Robolectric.buildActivity(ZPermissionCheckActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
        // results starts as zeros, which is PERMISSION_GRANTED, so only a denial needs filling in.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The result is delivered straight to the check activity, as the system would after the
        // user answers.
        check.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // 200 ms of looper time lets the check's answer reach the dashboard before it resumes.
        Host.run(200);
        dashboard.resume();
    }

    private static void state(ZCloudState cloud, ZEngineState engine, ZErrorState error) {
        ZDetectionInternal.updateDetectionState(null, new DetectionState(cloud, engine, error));
    }

    /** Lets the scan and the loading timer run until the view's text starts with the prefix (10 s at most). */
    private static String await(LoadingActivity activity, int id, String prefix) {
        // The text is returned even when the prefix never came, so the caller's assertion shows
        // what was actually there.
        for (int i = 0; i < 100 && !text(activity, id).startsWith(prefix); i++) {
            Host.run(100);
        }
        return text(activity, id);
    }

    private static String text(LoadingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
