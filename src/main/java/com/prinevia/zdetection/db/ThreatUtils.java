/*
 * Static helpers over the threat records behind the detection content provider. Queries go through
 * cupboard and then filter or de-duplicate the records by package, malware path or source. Most
 * queries read the threats-apps URI; getAllThreats reads the separate threats URI. Composite
 * helpers chain the simpler ones: getInstalledThreatsByPackage filters getUniqueThreatsByPackage
 * through the installed and downloaded checks, and removePackageFromThreatLogs matches
 * getThreatPath against each record from getThreatsApps. Each deleting method opens its own
 * database helper and closes it afterwards, and the report methods send a mitigation event to the
 * cloud.
 */
package com.prinevia.zdetection.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.prinevia.zdetection.db.contentprovider.ZDetectionProvider.getContentUriThreats;
import static com.prinevia.zdetection.db.contentprovider.ZDetectionProvider.getContentUriThreatsApps;
import static com.prinevia.zdetection.internal.ZDetectionInternal.getAppContext;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class ThreatUtils {

    /**
     * Scans every threats-apps record and keeps the one whose package and source match
     * case-insensitively and whose attack time is highest, for example records at times 100 and
     * 250 give the one at 250. Because the comparison is strictly greater, a tie keeps the earlier
     * record in query order. The result is null when nothing matches or the query returns null.
     */
    public static Threat findLatestThreat(String packageName, String malwareSource) {
        logThreat("getLatestThreatByPackage(" + packageName + "," + malwareSource + ")");

        Threat latestThreat = null;

        List<Threat> dbPackages = cupboard()
                .withContext(getAppContext())
                .query(getContentUriThreatsApps(getAppContext()), Threat.class)
                .list();

        if (dbPackages != null) {
            logThreat("\tFound: " + dbPackages.size() + " malware events in log. ");
            for (Threat packageLog : dbPackages) {

                // Both sides are lower-cased, so "com.x" with source "installed" matches a stored
                // "COM.X" with source "INSTALLED".
                if ( TextUtils.equals(packageLog.getPackageName().toLowerCase(), packageName.toLowerCase()) &&
                        TextUtils.equals(packageLog.getMalwareSource().toLowerCase(), malwareSource.toLowerCase()) &&
                        (latestThreat == null || packageLog.getAttackTime() > latestThreat.getAttackTime()) ) {
                    latestThreat = packageLog;
                }
            }
        }

        logThreat("\tThreat=" + latestThreat);

        return latestThreat;
    }

    /**
     * Resolves a threat to a location in order of preference: the stored malware path if that file
     * exists, otherwise the installed APK's publicSourceDir, otherwise the package name itself. A
     * null threat or empty package name yields an empty string without any lookup.
     */
    public static String getThreatPath(Context context, Threat threat) {
        final String TAG = "getThreatPath";

        String packageName = "";
        if (threat != null) {
            packageName = threat.getPackageName();
        }

        // Falls back to the package name when no path can be resolved
        String threatPath = packageName;

        if (!TextUtils.isEmpty(packageName)) {
            logThreat(TAG +"(" + packageName + ")");

            try {
                File malwareFile = new File(threat.getMalwarePath());
                if ( malwareFile.exists() ) {
                    logThreat("\tMalware Path exists: " + threat.getMalwarePath());
                    threatPath = malwareFile.getPath();
                } else {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo ai = packageManager.getApplicationInfo(threat.getPackageName(), 0);
                    logThreat("\tPackage Manager public directory: " + ai.publicSourceDir);
                    File apkFile = new File(ai.publicSourceDir);
                    threatPath = apkFile.getPath();
                }

            } catch (PackageManager.NameNotFoundException e) {
                // threatPath still holds the package name here, so an uninstalled package with no
                // file on disk resolves to its package name.
                logThreat("\tPackage Not Found: " + threat.getPackageName() + " is not installed.");
            }
        }

        return threatPath;
    }

    /**
     * Returns records from the threats URI unfiltered, whereas the other queries here use the
     * threats-apps URI.
     */
    public static List<Threat> getAllThreats() {
        List<Threat> dbPackages = cupboard()
                .withContext(getAppContext())
                .query(getContentUriThreats(getAppContext()), Threat.class)
                .list();

        return dbPackages;
    }

    /**
     * Deletes every threats-apps record whose resolved path from getThreatPath exactly equals the
     * given path. A record whose file is gone and whose package is uninstalled matches only when
     * the path equals its package name.
     */
    public static void removePackageFromThreatLogs(Context context, String path) {
        logThreat("removePackageFromThreatLogs: " + path);

        ZDetectionDatabaseHelper dbHelper = new ZDetectionDatabaseHelper(context);
        boolean changed = false;

        for ( Threat threat : getThreatsApps() ) {
            String threatPath = getThreatPath(context, threat);

            if (TextUtils.equals(threatPath, path) ) {
                logThreat("\tRemoving Threat from LOG: " + threat.getPackageName());
                cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(threat);
                changed = true;
            }
        }

        // Observers of the threats-apps URI are notified once, and only when at least one record
        // was deleted.
        if ( changed ) {
            logThreat("\tNotifying ContentProvider of change.");
            context.getContentResolver().notifyChange(getContentUriThreatsApps(context), null);
        }

        // A failure while closing is logged rather than thrown, so callers never see it.
        try {
            dbHelper.close();
        } catch (Exception exception) {
            logThreat("Exception closing DB: " + exception);
        }
    }

    /**
     * Builds a mitigation event with reason REMOVED, wraps it in an IPS event and sends it under
     * the malicious-app-mitigated name; reportThreatMitigated differs only in using NOT_MALICIOUS.
     */
    public static void reportThreatRemoved(String packageName) {
        logThreat("malwareThreatRemoved() package=" + packageName);

        ZipsZcloud.zEventMaliciousAppMitigated mitigatedEvent = ZipsZcloud.zEventMaliciousAppMitigated
                .newBuilder()
                .setPackageName(packageName)
                .setMitigationReason(ZipsZcloud.zEventMaliciousAppMitigated.MitigationReason.REMOVED)
                .build();

        ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                .setMaliciousAppMitigated(mitigatedEvent)
                .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_MALICIOUS_APP_MITIGATED, ipsEvent);
    }

    /**
     * Every log line gets the same prefix, and any extra args are passed through to ZLog
     * unchanged.
     */
    private static void logThreat(String msg, Object... args) {
        ZLog.i("ThreatUtil: " + msg, args);
    }

    public static void printThreatsPackages(List<Threat> packageList) {
        logThreat("  ***************************************************");
        logThreat("  * printThreatsPackages()");
        logThreat("  * Malware Packages in log:\t" + packageList.size());

        for ( Threat packageLog : packageList ) {
            printThreat(packageLog);
        }

        logThreat("  ***************************************************");
    }

    public static void printThreatsInstalled( Map<String, Threat> installedThreatMap ) {
        logThreat("  ***************************************************");
        logThreat("  * printThreatsInstalled()");

        int installedPackageCount = 0;

        // Only keys with a non-null value are printed and counted, so the count can be lower than
        // the map size.
        for ( String packageName : installedThreatMap.keySet() ) {
            Threat packageLog = installedThreatMap.get(packageName);

            if ( packageLog != null) {
                printThreat(packageLog);
                ++installedPackageCount;
            }
        }

        logThreat("  * Threats installed:\t" + installedPackageCount);
        logThreat("  ***************************************************");
    }

    /**
     * True only when the source upper-cases to "INSTALLED", the package name is non-empty and the
     * package manager knows the package. A NameNotFoundException means the package is not
     * installed, so the result stays false.
     */
    public static boolean isInstalledThreat(Threat threat) {
        boolean isInstalledThreat = false;

        if (threat != null && TextUtils.equals(threat.getMalwareSource().toUpperCase(),"INSTALLED") &&
                !TextUtils.isEmpty(threat.getPackageName())) {

            try {
                ApplicationInfo ai = getAppContext().getPackageManager().getApplicationInfo(threat.getPackageName(), 0);
                if (ai != null) {
                    isInstalledThreat = true;
                }
            } catch (final PackageManager.NameNotFoundException e) {
            }
        }

        return isInstalledThreat;
    }

    public static List<Threat> getThreatsApps() {
        List<Threat> dbPackages = cupboard()
                .withContext(getAppContext())
                .query(getContentUriThreatsApps(getAppContext()), Threat.class
                ).list();

        return dbPackages;
    }

    /**
     * Deletes one record and notifies the threats-apps URI; a null threat does nothing at all.
     */
    public static void removeThreatLogs(Context context, Threat threat) {

        if (threat != null) {
            logThreat("removeThreatLogs: " + threat.getHumanThreatName());

            ZDetectionDatabaseHelper dbHelper = new ZDetectionDatabaseHelper(context);
            cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(threat);

            context.getContentResolver().notifyChange(getContentUriThreatsApps(context), null);

            try {
                dbHelper.close();
            } catch (Exception exception) {
                logThreat("Exception closing DB: " + exception);
            }
        }
    }

    public static void reportThreatMitigated(String packageName) {
        logThreat("malwareThreatMitigated() package=" + packageName);

        ZipsZcloud.zEventMaliciousAppMitigated mitigatedEvent = ZipsZcloud.zEventMaliciousAppMitigated
                .newBuilder()
                .setPackageName(packageName)
                .setMitigationReason(ZipsZcloud.zEventMaliciousAppMitigated.MitigationReason.NOT_MALICIOUS)
                .build();

        ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder()
                .setMaliciousAppMitigated(mitigatedEvent)
                .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_MALICIOUS_APP_MITIGATED, ipsEvent);
    }

    /**
     * Decided from the record's fields alone: the file at the malware path is not checked.
     */
    public static boolean isDownloadedThreat( Threat threat ) {
        return threat != null && !TextUtils.isEmpty(threat.getMalwarePath()) &&
                TextUtils.equals(threat.getMalwareSource().toUpperCase(), "DOWNLOADED");
    }

    /**
     * One record per malware path, and the first record for each path in query order wins.
     */
    public static Map<String, Threat> getThreatsByMalwarePath() {
        List<Threat> dbPackages = cupboard()
                .withContext(getAppContext())
                .query(getContentUriThreatsApps(getAppContext()), Threat.class ).list();

        Map<String,Threat> threatMap = new HashMap<>();

        for ( Threat packageLog : dbPackages ) {
            if ( threatMap.get(packageLog.getMalwarePath()) == null ) {
                threatMap.put(packageLog.getMalwarePath(), packageLog);
            }
        }

        return threatMap;
    }

    public static void printThreat(Threat threat) {

        if (threat != null) {
            logThreat("  * ================================================");
            logThreat("  * Name:\t\t" + threat.getMalwareName());
            logThreat("  * Package:\t\t" + threat.getPackageName());
            logThreat("  * Malware Path:\t" + threat.getMalwarePath());
            logThreat("  * File Path:\t" + threat.getFilePath());
            logThreat("  * Source:\t\t" + threat.getMalwareSource());
            logThreat("  * Locally Detected:\t" + threat.getDetectedLocally());
            logThreat("  * Attack Time:\t" + ZipsStatistics.formatDate(getAppContext(), threat.getAttackTime()));
        }
    }

    /**
     * Works from one record per package, so a package whose kept record is neither installed nor
     * downloaded is left out even if another of its records would qualify.
     */
    public static Map<String, Threat> getInstalledThreatsByPackage() {

        Map<String,Threat> installedThreatMap = new HashMap<>();

        for (Threat threat : getUniqueThreatsByPackage() ) {

            //
            // Add threats that are installed or downloaded.
            //
            if ( isInstalledThreat(threat) || isDownloadedThreat(threat) ) {
                installedThreatMap.put(threat.getPackageName(), threat);
            }
        }

        return installedThreatMap;
    }

    /**
     * Only reports the threat as not malicious; the stored record is left in place.
     */
    public static void mitigateThreat(Threat threat) {

        reportThreatMitigated(threat.getPackageName());
    }

    /**
     * Keeps the first record per package name in query order, comparing names case-sensitively,
     * unlike findLatestThreat. The returned list follows HashMap iteration order, not query order.
     */
    public static List<Threat> getUniqueThreatsByPackage() {
        List<Threat> dbPackages = cupboard()
                .withContext(getAppContext())
                .query(
                        getContentUriThreatsApps(getAppContext()),
                        Threat.class
                )
                .list();

        Map<String,Threat> uniquePackageMap = new HashMap<>();

        for ( Threat packageLog : dbPackages ) {
            if ( uniquePackageMap.get(packageLog.getPackageName()) == null ) {
                uniquePackageMap.put(packageLog.getPackageName(), packageLog);
            }
        }

        return new ArrayList<>(uniquePackageMap.values());
    }

    public static void printAllThreats() {
        printThreatsPackages(getUniqueThreatsByPackage());
    }

    public static void printInstalledThreats() {
        printThreatsInstalled(getInstalledThreatsByPackage());
    }
}
