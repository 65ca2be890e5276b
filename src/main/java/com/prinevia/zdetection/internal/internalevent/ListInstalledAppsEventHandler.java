/*
 * Answers the cloud's installed-apps event with one entry per package: package name, version name
 * and label, each replaced by UNKNOWN when null. buildInstalledAppList first asks the pm shell
 * command for package names and looks each one up in PackageManager. If anything on that path
 * throws, it starts again with PackageManager.getInstalledPackages. handle sends the resulting
 * zCommandListInstalledApps through Zcloud.notifyZipsCommand.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.prinevia.zdetection.internal.commandhandler.CommandHandler;
import com.prinevia.zdetection.utils.ShellExecutor;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.io.IOException;
import java.util.List;

/**
 * The event handler to handle {@code EVENT_LIST_INSTALLED_APPS} from the <em>Cloud</em>.
 */
public class ListInstalledAppsEventHandler implements CommandHandler {

    /**
     * Runs pm list packages and strips the prefix from each output line, returning null when the
     * command reports failure. The shell is closed in the finally block whether execute returns or
     * throws.
     */
    public static String[] listPackages(Context context) throws ShellExecutor.ShellException, IOException, InterruptedException {
        ShellExecutor shell = new ShellExecutor(false);
        try {
            ShellExecutor.ShellResult result = shell.execute("/system/bin/pm list packages", null);
            if (result.isSuccessful()) {
                String[] stdOutStrings = result.stdout.split("\\r?\\n");
                String[] packageNames = new String[stdOutStrings.length];
                for (int i = 0; i < stdOutStrings.length; i++) {
                    // Each line must start with the prefix, so "package:com.example.app" becomes
                    // "com.example.app". A shorter line, such as the single empty string produced
                    // by splitting empty output, throws StringIndexOutOfBoundsException.
                    packageNames[i] = stdOutStrings[i].substring("package:".length());
                }
                return packageNames;
            }
            return null;
        } finally {
            shell.close();
        }
    }

    public static ZipsInternal.zCommandListInstalledApps buildInstalledAppList(Context context) {
        PackageManager pm = context.getPackageManager();
        ZipsInternal.InstalledAppList.Builder appList;

        try {
            appList = ZipsInternal.InstalledAppList.newBuilder();
            // A null result from listPackages makes the loop below throw. Like any other failure
            // here, that reaches the outer catch and its fallback.
            String[] applicationPackages = listPackages(context);
            for (String app : applicationPackages) {
                try {
                    PackageInfo pi = pm.getPackageInfo(app, 0);
                    String packageName = app != null ? app : "UNKNOWN";
                    String versionName = pi.versionName != null ? pi.versionName : "UNKNOWN";
                    CharSequence packageTitle = pm.getApplicationLabel(pi.applicationInfo);
                    if (packageTitle == null) {
                        packageTitle = "UNKNOWN";
                    }

                    appList.addApps(ZipsInternal.InstalledAppList.InstalledApp.newBuilder()
                            .setPackageName(packageName)
                            .setVersion(versionName)
                            .setPackageTitle(packageTitle.toString())
                            .build());
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that pm lists but PackageManager cannot find is logged and
                    // skipped, and the rest of the list continues.
                    ZLog.infoException("Could not find a package for name " + app, e);
                }
            }
        } catch (Exception e) {
            ZLog.infoException("Could not use pm based application fetch method",e);

            // A fresh builder drops any entries the pm path added before it failed, so the reply
            // never mixes the two sources.
            appList = ZipsInternal.InstalledAppList.newBuilder();
            // Exceptions thrown by this fallback are not caught here and propagate out through
            // handle.
            List<PackageInfo> apps = pm.getInstalledPackages(0);
            for (PackageInfo pi : apps) {
                String packageName = pi.packageName != null ? pi.packageName : "UNKNOWN";
                String versionName = pi.versionName != null ? pi.versionName : "UNKNOWN";
                CharSequence packageTitle = pm.getApplicationLabel(pi.applicationInfo);
                if (packageTitle == null) {
                    packageTitle = "UNKNOWN";
                }

                appList.addApps(ZipsInternal.InstalledAppList.InstalledApp.newBuilder()
                    .setPackageName(packageName)
                    .setVersion(versionName)
                    .setPackageTitle(packageTitle.toString())
                    .build());
            }
        }

        ZipsInternal.zCommandListInstalledApps.Builder listApps = ZipsInternal.zCommandListInstalledApps.newBuilder();
        // The timestamp is taken after the list has been built.
        listApps.setTimestamp(System.currentTimeMillis()).setApplist(appList.build());
        return listApps.build();
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_LIST_INSTALLED_APPS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent carrier, String connectionToken) {
        ZLog.i( "Running command: List installed apps");
        ZipsInternal.zCommandListInstalledApps
                listInstalledApps = buildInstalledAppList(context);
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_LIST_INSTALLED_APPS,
                ZipsInternal.zIPSCommand.newBuilder().setResponseListInstalledApps(listInstalledApps).build());
    }
}
