package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;

/**
 * Reports whether apps may be installed from outside the store, sending an event only on a change
 * from the stored state.
 */
public class UnknownSources implements VulnerabilityCheck {
    static void log(String msg) {
        ZLog.i("UnknownSources: " + msg);
    }
    /**
     * The getInt overload without a default throws SettingNotFoundException when the setting is
     * absent; that counts as off. Only that exception is caught.
     */
    public static boolean checkCurrentValue(Context context) {
        boolean canInstallFromOtherSources;
        try {
            canInstallFromOtherSources = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
        } catch (Settings.SettingNotFoundException e) {
            log("Settings.Secure.INSTALL_NON_MARKET_APPS: " + e);
            canInstallFromOtherSources = false;
        }
        return canInstallFromOtherSources;
    }
    public static boolean checkUnknownSources(Context ctx) {
        // Are we currently saved as true, but now we are getting false?  We got a mitigation
        // Are we currently saved as false, but now we are getting true?  User changed something for the bad...possibly threat
        // Is it true and saved as true...not a big deal
        // Is it false and saved as false...not a big deal
        log("--> checkUnknownSources()");
        SharedPreferences prefs = ctx.getSharedPreferences("unknown_sources", Context.MODE_PRIVATE);
        // The default is false, so a first run with sideloading allowed sends UNKNOWN_SOURCES_ON
        // and otherwise nothing.
        boolean previousValue = prefs.getBoolean("unknown_sources", false);
        boolean canInstallFromOtherSources;
        // From O on, install permission is granted per app, so the check looks for any package
        // the user allowed to use REQUEST_INSTALL_PACKAGES instead of the global setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canInstallFromOtherSources = checkUnknownSourcesGrantedPermissionCurrentValue(ctx);
        } else {
            canInstallFromOtherSources = checkCurrentValue(ctx);
        }
        // For example, stored false and now true sends the threat, stored true and now false sends
        // EVENT_UNKNOWN_SOURCES_MITIGATED, and equal values send nothing.
        boolean valueChanged = previousValue != canInstallFromOtherSources;
        log("    valueChanged=" + valueChanged);
        log("    canInstallFromOtherSources=" + canInstallFromOtherSources);
        if (valueChanged) {
            if (canInstallFromOtherSources) {
                // send unknown sources enabled
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON)
                        .build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threat)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ips);
            } else {
                // unknown sources disabled
                ZipsZcloud.zEventUnknownSourceMitigated mitigated = ZipsZcloud.zEventUnknownSourceMitigated.newBuilder()
                        .build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setUnknownSourcesMitigated(mitigated)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_UNKNOWN_SOURCES_MITIGATED, ips);
            }

            // update the shared preference
            prefs.edit().putBoolean("unknown_sources",
                    canInstallFromOtherSources).apply();
        }
        log("<-- checkUnknownSources()");
        return canInstallFromOtherSources;
    }

    /**
     * Costs one permission lookup per installed package until the first grant is found. An empty
     * package list yields false.
     */
    public static boolean checkUnknownSourcesGrantedPermissionCurrentValue(Context context) {
        log("--> checkUnknownSourcesGrantedPermission()");
        boolean unknown_sources = false;
        // check if any app has been given permission for unknown sources
        // (also granting the permission for one app is a way of turning it on/off)
        String permissionName = "android.permission.REQUEST_INSTALL_PACKAGES";
        PackageManager packageManager = context.getPackageManager();
        // The permission is held by every app that declares it; the user's grant is its app-op.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only packages visible to this app are listed, so grants held by hidden packages are not
        // seen.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo info : packageInfos) {
            if (packageManager.checkPermission(permissionName, info.packageName) == PackageManager.PERMISSION_GRANTED
                    && appOps.checkOpNoThrow("android:request_install_packages", info.applicationInfo.uid, info.packageName) == AppOpsManager.MODE_ALLOWED) {
                unknown_sources = true;
                // One granted package is enough to count the device as allowing unknown sources.
                break; // our work here is done
            }
        }
        if(!unknown_sources) {
            log("    no app with permission for unknown sources");
        }
        return unknown_sources;
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {
        // The incoming event is not used; each check reads the current state.
        UnknownSources.checkUnknownSources(context);
    }

    @Override
    public String getTag() {
        return "UNKNOWNSOURCES";
    }
}
