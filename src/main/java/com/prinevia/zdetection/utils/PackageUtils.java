package com.prinevia.zdetection.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Package lookups through the app context's PackageManager.
 */
public class PackageUtils {

    private static PackageManager pm() {
        return ZDetectionInternal.getAppContext().getPackageManager();
    }

    private static ApplicationInfo appInfo(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return pm().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPackageInstalled(String packageName) {
        return appInfo(packageName) != null;
    }

    /** Package name declared by an APK file, or null when it cannot be parsed. */
    public static String getPackageNameFromApk(String path) {
        PackageInfo info = pm().getPackageArchiveInfo(path, 0);
        return info == null ? null : info.packageName;
    }

    /** Label of an installed package, or the package name itself. */
    public static String getAppLabel(String packageName) {
        ApplicationInfo info = appInfo(packageName);
        return info == null ? packageName : info.loadLabel(pm()).toString();
    }

    /** "INSTALLED" when the file is the APK of an installed package, "DOWNLOADED" otherwise. */
    public static String getApkSource(File apk) {
        ApplicationInfo info = appInfo(getPackageNameFromApk(apk.getPath()));
        boolean installed = info != null && (apk.getPath().equals(info.sourceDir) || apk.getPath().equals(info.publicSourceDir));
        return installed ? "INSTALLED" : "DOWNLOADED";
    }

    /** Key of a package in the native lists: its APK path when installed, else the name. */
    public static String getPackageKey(String packageName) {
        ApplicationInfo info = appInfo(packageName);
        return info == null ? packageName : info.publicSourceDir;
    }

    /** APK files directly in dir whose package is packageName. */
    public static List<File> findApkFiles(File dir, String packageName) {
        List<File> result = new ArrayList<File>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".apk")
                        && TextUtils.equals(packageName, getPackageNameFromApk(f.getPath()))) {
                    result.add(f);
                }
            }
        }
        return result;
    }
}
