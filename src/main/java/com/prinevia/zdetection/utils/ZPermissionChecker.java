package com.prinevia.zdetection.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.prinevia.zdetection.service.ZPermissionCheckActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks app version and launch count in the "version" preferences. It runs
 * ZPermissionCheckActivity and passes the broadcast result on to the callback.
 */
public class ZPermissionChecker
{
    private Context context;
    private ZPermissionResultIF callback;
    private SharedPreferences prefs;

    public static enum VersionStatus {
        INITIAL_VERSION, NEW_VERSION, SAME_VERSION
    };

    private final ArrayList<String> requiredPermissions = new ArrayList<>();

    public ZPermissionChecker(final Context context) {
        this.context = context;
        prefs = context.getSharedPreferences( "version", Context.MODE_PRIVATE );

        /*
         * Get all permissions from the Manifest, we only want to check
         * the ones we've asked for
         */
        try {
            log("Required Permissions from Manifest:");
            final PackageManager pm = context.getPackageManager();
            final PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests nothing. Arrays.asList then
            // throws, the exception is caught below, and requiredPermissions stays empty.
            final ArrayList<String> permissions = new ArrayList<>(Arrays.asList(pInfo.requestedPermissions));

            // Only these four permissions are picked up, and only if the manifest declares them.
            // Others are checked only when passed to checkPermissions(callback,
            // additionalPermissions).
            if (permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissions.contains(Manifest.permission.READ_PHONE_STATE)) requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
            if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            for (final String p : requiredPermissions) {
                log("\tAdding: " + p);
            }
        } catch (final Exception e) {
            log("Exception! " + e);
        }
    }

    /*
     * Listens for results from ZPermissionCheckActivity
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            log("Received: " + intent.getAction());
            if( intent.getAction().equals("permission.check.result") ) {
                // Get the data back from the Intent
                final ArrayList<String> granted = intent.getStringArrayListExtra("granted_key");
                final ArrayList<String> denied = intent.getStringArrayListExtra("denied_key");

                for (final String s : granted) {
                    log("Permission Granted: " + s);
                }
                for (final String s : denied) {
                    log("Permission Denied: " + s);
                }

                log("Processed all permission responses..");
                // Unregistered before delivery, so each registration handles one result. The next
                // checkPermissions call registers again.
                removePermissionReceiver();

                // Lets deliver the results from the user via the passed in callback
                if( callback != null ) {
                    callback.onPermissionResult(granted, denied);
                } else {
                    log("permissionCheckCallback is NULL");
                }
            }
        }
    };

    /*
     * Removes the permission receiver
     */
    private void removePermissionReceiver() {
        log("removePermissionReceiver()");
        if( context != null ) {
            try {
                // Unregistering a receiver that is not registered does nothing.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(permissionReceiver);
            } catch (final Exception e) {}
        }
    }

    private static void log(final String s, final Object ... args) {
        ZLog.i("ZPermissionChecker: " + s, args);
    }

    /*
     * Registers a receiver for results from the PermissionCheckActivity
     */
    private void registerPermissionReceiver() {
        log("registerPermissionReciever()");
        if( context != null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("permission.check.result");
            // In-process only: the result comes from ZPermissionCheckActivity, not from other apps.
            LocalBroadcastManager.getInstance(context).registerReceiver(permissionReceiver, filter);
        }
    }

    /*
     * Returns true if any of the required permissions is currently denied
     */
    private boolean hasDeniedPermission() {
        boolean hasDeniedPermission = false;
        // Lets only check if we have a valid Context
        //  and the current API >= M
        if( context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (final String p : requiredPermissions) {
                if (context.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
                    hasDeniedPermission = true;
                    break;
                }
            }
        }
        log("hasDeniedPermission(): " + hasDeniedPermission);
        return hasDeniedPermission;
    }

    /*
     * Will launch the Permission Activity so the user can accept/deny
     * our required permissions
     */
    protected void launchPermissionCheck() {
        log("Checking Permissions: size=" + requiredPermissions.size());
        // callback must be non-null, because it is dereferenced here after the receiver is already
        // registered.
        ZPermissionCheckActivity.launch(context, requiredPermissions, callback.getJustificationIntent());
    }

    /*
     * Returns true if the current launch count is a multiple of "count"
     */
    protected boolean isLaunchCountMultipleOf(final int count) {
        // count must not be zero, or the modulo throws. For example, with count 3 the launch
        // counts 0, 3 and 6 return true.
        return (getLaunchCount() % count) == 0;
    }


    /*
     * Given a PermissionResult callback, this call registers a receiver for the results
     * and launches the Permission Activity.
     *
     * Array: requiredPermissions is already loaded with the list of permissions you want to check.
     *
     * We will report back the results, split into granted and denied permissions using
     *     void onPermissionResult(List<String> granted, List<String> denied);
     */
    public boolean checkPermissions(final ZPermissionResultIF callback)
    {
        log("checkPermissions(): requiredPermission=" + requiredPermissions.toString());
        // Replaces any earlier callback, and the receiver delivers to whichever callback is
        // current.
        this.callback = callback;

        // Before we launch the activity, lets put a receiver on the results from the activity
        registerPermissionReceiver();

        // now start it
        launchPermissionCheck();
        // Always returns true.
        return true;
    }

    public boolean checkPermissions(final ZPermissionResultIF callback, final List<String> additionalPermissions) {
        // add only those that are not already there
        final Iterator<String> i = additionalPermissions.iterator();
        while (i.hasNext()) {
            final String perm = i.next();
            if (!requiredPermissions.contains(perm)) {
                requiredPermissions.add(perm);
            }
        }
        return checkPermissions(callback);
    }

    /*
     * Get the launch count (begins at 0)
     */
    public int getLaunchCount() {
        return prefs.getInt("app_launch_count", 0);
    }

    /*
     * Helper method to let us know if its new version or the first
     * version
     */
    public VersionStatus getStatus() {

        VersionStatus status = VersionStatus.SAME_VERSION;

        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);

            // -1 means no version has been stored yet.
            final int lastVersionCode = prefs.getInt("saved_app_version", -1);
            final int currentVersionCode = pInfo.versionCode;

            log("currentVersionCode: " + currentVersionCode);
            log("lastVersionCode: " + lastVersionCode);

            if (lastVersionCode == -1) {
                status = VersionStatus.INITIAL_VERSION;
            } else if (lastVersionCode == currentVersionCode) {
                status = VersionStatus.SAME_VERSION;
            } else {
                status = VersionStatus.NEW_VERSION;
            }

            // Now if we have a different version just write it back to the settings
            if( currentVersionCode != lastVersionCode ) {
                prefs.edit().putInt("saved_app_version", currentVersionCode).commit();
            }

            log("Returning: " + status);
        } catch (final android.content.pm.PackageManager.NameNotFoundException e) {}
        return status;
    }

    /*
     * Increments the app launch count
     */
    public void incrementLaunchCount() {
        final int launchCount = getLaunchCount();
        prefs.edit().putInt("app_launch_count", launchCount + 1).apply();
    }

    /*
     * Helper method which returns 'true' if the app is being launched for the first
     * time, or if a new version was installed
     */
    public boolean isFirstLaunch() {
        // Calls getStatus, which records the current version. A second call in the same launch
        // returns false.
        final VersionStatus status = getStatus();
        return( status == VersionStatus.INITIAL_VERSION || status == VersionStatus.NEW_VERSION);
    }

    /*
     * Returns 'true' on Build >= Marshmallow if it's the first launch, or if a permission
     *         is denied and everyXTimes is not positive or the launch count is a multiple of it
     */
    public boolean needsCheck(final int everyXTimes)
    {
        boolean needsCheck = false;

        // Always false below API 23.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if( isFirstLaunch() ) {
                needsCheck = true;
            } else if(hasDeniedPermission()) {
                // everyXTimes of 0 or less means every launch with a denied permission. Checking
                // it first avoids a modulo by zero. For example, with everyXTimes 5, launch counts
                // 5 and 10 give true.
                if( everyXTimes <= 0 || isLaunchCountMultipleOf(everyXTimes) ) {
                   needsCheck = true;
                }
            }
        }

        log("needsCheck(): " + needsCheck);
        return needsCheck;
    }
}
