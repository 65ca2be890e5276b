/*
 * Checks a list of runtime permissions passed in an Intent, asks the user for the ones not yet
 * granted, and reports the outcome as a local broadcast before closing itself. launch() packs the
 * list and an optional justification Intent into extras. onCreate filters the list and then does
 * one of three things: it starts the justification activity (code 124), it requests the
 * permissions directly (code 123), or it broadcasts at once. onActivityResult,
 * onRequestPermissionsResult and onStop all end in sendStatusBroadcasts(), which sorts the
 * permissions into granted and denied lists and finishes. The flags broadcastSent and
 * justificationLaunched decide whether onStop still has to send the result.
 */
package com.prinevia.zdetection.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.prinevia.zdetection.R;
import com.prinevia.zdetection.utils.ZLog;

import java.util.ArrayList;
import java.util.List;

public class ZPermissionCheckActivity extends Activity {
    /**
     * The full list from the intent, including permissions already granted. Every status broadcast
     * reports on this list, not only on the subset that was actually requested.
     */
    private final List<String> requestedPermissions = new ArrayList<>();
    /**
     * Stays null unless the launcher supplied one; when null, the justification step is always
     * skipped.
     */
    private Intent justificationIntent;

    static final void log(String msg) {
        ZLog.i("ZPermissionCheckActivity: " + msg);
    }

    /** Get the permission list from the INTENT */
    private List<String> getPermissionsFromIntent(final Intent args) {
        List<String> permissions = args.getStringArrayListExtra("permissions");
        // A missing extra becomes an empty list, so a launch without permissions ends in an
        // immediate broadcast with two empty lists.
        if (permissions == null) {
            permissions = new ArrayList<>();
        }
        log("getPermissionsFromIntent() count=" + permissions.size());

        return permissions;
    }

    /** Get the list of permissions that haven't been granted yet. */
    private List<String> getPermissionsToRequest(final List<String> permissions) {
        final List<String> toRequest = new ArrayList<>();

        // Below API 23 permissions are granted at install, so the result stays empty and onCreate
        // broadcasts straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : permissions) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) toRequest.add(perm);
            }

            log("getPermissionsToRequest() count=" + toRequest.size());
        }

        return toRequest;
    }

    /** Request the given permissions (API 23 and up only). */
    private void requestPhonePermissions(final List<String> permissions) {
        log("requestPhonePermissions(): count=" + permissions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 123 is the only one that onRequestPermissionsResult treats as the end
            // of the check, so the two values must change together.
            requestPermissions(permissions.toArray(new String[0]), 123);
        }
    }

    /** Whether the justification activity was started. */
    boolean justificationLaunched = false;

    @Override
    public void finish() {
        super.finish();
        log("finish()");
    }

    /** Lock the device's orientation to its current rotation. */
    public void lockOrientation() {
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Each rotation maps to the matching fixed orientation; for example ROTATION_90 gives
        // LANDSCAPE and ROTATION_270 gives REVERSE_LANDSCAPE. An unrecognised value leaves the
        // requested orientation unchanged.
        switch (display.getRotation()) {
            case Surface.ROTATION_0: // default
                // SCREEN_ORIENTATION_PORTRAIT  = 1, SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                // SCREEN_ORIENTATION_LANDSCAPE = 0, SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                // SCREEN_ORIENTATION_PORTRAIT  = 1, SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                // SCREEN_ORIENTATION_LANDSCAPE = 0, SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        log("onActivityResult: resultCod=" + resultCode);

        // 124 is the code onCreate passes to startActivityForResult for the justification; results
        // with any other code are ignored. On RESULT_OK the whole requestedPermissions list is
        // requested. Any other result, such as a cancel, broadcasts the current state, so every
        // ungranted permission is reported as denied.
        if (requestCode == 124) {
            if (resultCode == Activity.RESULT_OK) {
                // Request the permissions
                requestPhonePermissions(requestedPermissions);
            } else {
                // Justification was not accepted.. don't request anything.
                sendStatusBroadcasts(requestedPermissions);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissioncheck);

        // No transition animation
        this.overridePendingTransition(0, 0);

        // Print some debugging information..
        log("onCreate: SDK_INT=" + Build.VERSION.SDK_INT);

        // See if we have an intent to start when a justification is required...
        if (getIntent().hasExtra("justificationIntent")) {
            justificationIntent = getIntent().getParcelableExtra("justificationIntent");
            log("Will launch: " + justificationIntent + " when justification required.");
        }

        // Get the permissions apps want.  See which ones they need and request them
        requestedPermissions.clear();
        requestedPermissions.addAll(getPermissionsFromIntent(getIntent()));
        final List<String> permissions = getPermissionsToRequest(requestedPermissions);
        log("Requesting permissions: ");
        for (String perm : permissions) log("    " + perm);

        // Example: the intent asks for CAMERA and READ_CONTACTS and CAMERA is already granted, so
        // permissions is [READ_CONTACTS]. If a rationale is due and a justification intent exists,
        // that activity opens. Otherwise READ_CONTACTS is requested, and if nothing is missing the
        // result is broadcast immediately.
        if (permissions.size() > 0) {
            if (null != justificationIntent && permissionsRequireJustification(permissions)) {
                log("Need to show permission justifications..");
                // Set before the justification activity covers this one, so that the resulting
                // onStop does not broadcast and finish too early.
                justificationLaunched = true;
                startActivityForResult(justificationIntent, 124);
            } else {
                // With the flag false, onStop will send the result if the activity stops before
                // any result arrives.
                justificationLaunched = false;
                requestPhonePermissions(permissions);
            }
        } else {
            sendStatusBroadcasts(requestedPermissions);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause()");
    }

    /** Broadcast the granted and denied permissions, then finish. */
    private void sendStatusBroadcasts(final List<String> permissions) {
        // Set first so that the onStop caused by finish() below does not send a second broadcast.
        broadcastSent = true;
        log("sendStatusBroadcasts(): " + permissions.size());
        final Intent intent = new Intent("permission.check.result");

        final ArrayList<String> granted = new ArrayList<>();
        final ArrayList<String> denied = new ArrayList<>();

        // Bucket the permissions into granted and denied
        for (String perm : permissions) {
            // Below API 23 every permission counts as granted, matching the empty request list
            // onCreate builds there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(perm);
                } else {
                    denied.add(perm);
                }
            } else {
                granted.add(perm);
            }
        }

        // Receivers read the results under these keys from the "permission.check.result" action.
        intent.putStringArrayListExtra("granted_key", granted);
        intent.putStringArrayListExtra("denied_key", denied);

        // LocalBroadcastManager delivers only to receivers registered through it inside this app's
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Every path that broadcasts also closes the activity, so each check yields at most one
        // result.
        finish();
    }

    /** Did it call sendStatusBroadcast? */
    boolean broadcastSent = false;

    public static void launch(final Context ctx, final ArrayList<String> permissions) {
        launch(ctx, permissions, null);
    }
    public static void launch(final Context ctx, final ArrayList<String> permissions, Intent justificationIntent) {

        // Launch our activity...
        final Intent checkPermissions = new Intent(ctx, ZPermissionCheckActivity.class);

        // NEW_TASK is required because ctx may be a non-Activity context such as a service or the
        // application. CLEAR_TOP removes activities above an existing instance in the task.
        checkPermissions.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Set the list of permissions to request..
        checkPermissions.putStringArrayListExtra("permissions", permissions);

        // Put the justification intent...
        if (null != justificationIntent) {
            checkPermissions.putExtra("justificationIntent", justificationIntent);
        }

        // permissions must be non-null; size() here would throw on null.
        log("Checking Permissions: size=" + permissions.size());
        ctx.startActivity(checkPermissions);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        log("onRequestPermissionsResult(): grantResults=" + grantResults.length);

        // Only the request code used in requestPhonePermissions() ends the check. The result uses
        // requestedPermissions, so the outcome is re-read with checkSelfPermission() rather than
        // taken from grantResults.
        if (requestCode == 123) {
            sendStatusBroadcasts(requestedPermissions);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, freezing whatever rotation the display has
        // at that moment.
        lockOrientation();
        log("onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop(): hasBroadcastResult=" + broadcastSent);
        // Make sure the result broadcast is sent unless the justification activity is showing.
        if (!broadcastSent && !justificationLaunched) {
            sendStatusBroadcasts(requestedPermissions);
        }
    }

    /** Whether any of the permissions should show a rationale. */
    private boolean permissionsRequireJustification(List<String> permissions) {
        // Returns true as soon as one permission needs a rationale. Below API 23 it is always
        // false, so no justification is shown.
        boolean needsJustification = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (final String permission : permissions) {
                // Android generally returns true here after the user has denied the permission
                // once without choosing not to be asked again.
                if (shouldShowRequestPermissionRationale(permission)) {
                    needsJustification = true;
                    break;
                }
            }
        }
        ZPermissionCheckActivity.log("permissionsRequireJustification(): " + needsJustification);
        return needsJustification;
    }
}
