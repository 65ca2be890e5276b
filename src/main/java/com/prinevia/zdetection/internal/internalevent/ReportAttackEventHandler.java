/*
 * Turns an attack report from the cloud into a stored Threat, then carries out the responses the
 * report asks for. handle converts the event with ThreatConverter and lets shouldProcessThreat
 * drop suspected-APK reports that are stale or no longer apply. It then inserts the threat through
 * the ZDetection content provider with Cupboard and notifies listeners through
 * ZDetectionInternal.notifyNewThreat. Only after that does it walk the response list: turning off
 * Bluetooth or Wi-Fi, killing a package or PID, or applying KNOX rules. The helpers share no
 * fields and read what they need from the context or the event.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;

import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.converter.ThreatConverter;
import com.prinevia.zdetection.db.ThreatUtils;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandhandler.CommandHandler;
import com.prinevia.zdetection.utils.PackageUtils;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * The event handler to handle {@code EVENT_REPORT_ATTACK} from the <em>Cloud</em>.
 */
public class ReportAttackEventHandler implements CommandHandler {

    /**
     * Turns Wi-Fi off entirely and counts the forced disconnect. It then stores the current BSSID
     * as true in the "disconnected_wifi" preferences, with commit() writing synchronously. The
     * BSSID is read before disabling; if it is null nothing is stored.
     */
    private void disconnectWifi(Context context) {
        logReport("Running command: Disconnecting wifi");
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // Read while still connected: turning Wi-Fi off drops the connection info.
        String bssid = ZcloudInfoFetcher.getCurrentBSSID(context);
        wifiManager.setWifiEnabled(false);

        //Update Stats
        ZipsStatistics.incStat("STAT_WIFI_FORCE_DISCONNECT", 1L);

        //Remember the BSSID as a disconnected wifi network
        if (bssid != null) {
            SharedPreferences sp = context.getSharedPreferences("disconnected_wifi", Context.MODE_PRIVATE);
            sp.edit().putBoolean(bssid, true).commit();
        }
    }

    /**
     * A package name in the incident takes precedence. Only without one is the process user used;
     * then every network status entry whose user equals it has its foreign address protected, so
     * an address listed twice is applied twice. Any exception is logged and the remaining entries
     * are skipped.
     */
    private void applyKnoxProtection( Context context, ZipsInternal.ThreatInformation incident )
    {
        logReport( "applyKnox: " );
        try
        {
            String pkgName = incident.getPackageName();
            String processUser = incident.getProcessUser();
            if (pkgName != null && !pkgName.isEmpty()) {
                logReport( "\tFound package in threat " + pkgName + ", applying KNOX protection" );
                ZDetectionInternal.getConfiguration().applyKnoxProtectionToPackage(context, pkgName, false );
            } else if (processUser != null && !processUser.isEmpty()) {
                logReport( "\tFound user " + processUser + " in threat, getting connections and applying KNOX protection to addresses ..." );
                List<ZipsZcloud.NetworkStatusEntry> ns = incident.getNetworkStatsList();
                for (ZipsZcloud.NetworkStatusEntry e : ns)
                {
                    if (e.getUser() != null && e.getUser().equals(processUser))
                    {
                        ZLog.i("KNOX: User " + processUser + " is connected to " + e.getForeignAddress());
                        ZDetectionInternal.getConfiguration().applyKnoxProtectionToAddress(context, e.getForeignAddress(), false );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            ZLog.errorException( "Error while extracting package/user name from threat ( KNOX )", e );
        }
    }

    /**
     * The two kills are independent: a non-empty package name triggers killBackgroundProcesses and
     * a positive PID triggers Process.killProcess. Both, one or neither may run.
     */
    private void killProcess(Context context, String packageName, int processPID) {
        logReport( "killProcess: " + packageName );
        if (packageName != null && !packageName.equals("")) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            logReport("\tTrying to kill application : ", packageName);
            activityManager.killBackgroundProcesses(packageName);
        }

        if (processPID > 0)
        {
            logReport( "\tTrying to kill PID : ", processPID );
            android.os.Process.killProcess(processPID);
        }
    }

    /**
     * Prefixes the message and passes any key/value pairs through to ZLog.i unchanged.
     */
    private static void logReport(String message, Object... keysAndValues)
    {
        ZLog.i("ReportAttack: " + message, keysAndValues);
    }

    /**
     * Returns false to drop a report. Threats of any type other than APK_SUSPECTED are always
     * processed. A suspected APK is dropped when it lacks a package or source, is whitelisted, or
     * is no longer present. Otherwise it is kept only if the newest stored threat for the same
     * package and source is not later than the APK's install, update or file time.
     */
    private boolean shouldProcessThreat(final Context context, final Threat threat) {
        //Only suspected APK threats are checked against the package or file times
        if (threat.threatInternalId == ThreatType.APK_SUSPECTED.getValue()) {
            String packageName = threat.getPackageName();
            String source = threat.getMalwareSource();
            logReport("\tPackage: " + packageName);
            logReport("\tSource: " + source);
            logReport("\tDetected Locally: " + threat.getDetectedLocally());
            logReport("\tPath: " + threat.getMalwarePath());

            //Ignore threats without a package name or source
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(source)) {
                logReport("\tThreat for malware has no package value. Ignoring Report.");
                return false;
            }

            //Check to see if the app is still whitelisted
            if (ZDetectionInternal
                    .isAppWhiteListed(PackageUtils.getPackageKey(packageName))) {
                logReport("\tThis apk is white listed. Don't process threat.");
                return false;
            }

            //Find the latest threat for the package
            Threat latestThreat = ThreatUtils.findLatestThreat(packageName, source);
            logReport("\tThreat exists: " + (latestThreat != null));
            // With no stored threat the time is 0, which is at most any APK time, so the first
            // report for a package always passes the time check.
            long threatTime = latestThreat != null ? latestThreat.getAttackTime() : 0L;
            logReport("\tThreat time: " + ZipsStatistics.formatDate(context, threatTime));
            if (ThreatUtils.isInstalledThreat(threat)) {
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(packageName, 0);


                    // Uses the later of install and update time, so an update to the app moves the
                    // comparison point forward.
                    long mostRecentTime = Math.max(pi.firstInstallTime, pi.lastUpdateTime);
                    logReport("\tAPK time: " + ZipsStatistics.formatDate(context, mostRecentTime));

                    // the threat is processed unless the stored threat is newer than the APK.
                    boolean processThreat = threatTime <= mostRecentTime;
                    // Example: a stored threat at 1000 and an APK updated at 1500 gives 1000 <=
                    // 1500, so the report is processed. A stored threat at 2000 gives false, and
                    // the report is dropped.
                    logReport("\tProcess threat: " + processThreat);
                    return processThreat;
                } catch (PackageManager.NameNotFoundException nfe) {
                    logReport("\tAPK is no longer installed. Ignoring Report");
                    return false;
                }
            } else if (ThreatUtils.isDownloadedThreat(threat)) {

                File file = new File(threat.getMalwarePath());
                List<File> malwareFiles;
                // The recorded path is used when it still exists. Only otherwise is the public
                // Downloads directory searched for APK files matching the package name.
                if (file.exists()) {
                    malwareFiles = new ArrayList<File>();
                    malwareFiles.add(file);
                } else {
                    // For downloaded APK files, let's check to see if a file exists in downloads
                    malwareFiles = PackageUtils.findApkFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), packageName);
                }

                if (malwareFiles != null && malwareFiles.size() != 0) {
                    long mostRecentTime = 0;
                    for (File malwareFile : malwareFiles) {
                        // Keeps the newest modification time across all candidate files; for
                        // example, files at 300 and 700 give 700.
                        mostRecentTime = Math.max(malwareFile.lastModified(), mostRecentTime);
                    }
                    logReport("\tAPK time: " + ZipsStatistics.formatDate(context, mostRecentTime));

                    // the threat is processed unless the stored threat is newer than the files.
                    boolean processThreat = threatTime <= mostRecentTime;
                    logReport("\tProcess threat: " + processThreat);
                    return processThreat;
                } else {
                    logReport("\tAPK is no longer in downloads. Ignoring Report");
                    return false;
                }

            }
        }
        // Also reached by a suspected APK that passes neither of ThreatUtils' installed or
        // downloaded tests, so such a report is processed.
        return true;
    }

    private void disconnectBluetooth() {
        logReport("Running command: Disconnecting BT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Skipped when the device has no Bluetooth adapter or Bluetooth is already off.
        if (adapter != null && adapter.isEnabled()) {
            adapter.disable();
        }
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent carrier, String connectionToken) {
        final Threat threat = ThreatConverter.createThreat(carrier.getActionReportAttack());
        logReport("handle(): " + threat.getHumanThreatType());
        if (shouldProcessThreat(context, threat)) {
            // The insert happens before any response action, so the threat is recorded even if an
            // action below throws.
            Uri result = CupboardFactory.cupboard().withContext(context).put(ZDetectionProvider.getContentUriThreats(context), threat);
            List<ZipsZcloud.response_type> responseTypes = carrier.getActionReportAttack().getAttackInformation().getResponsesList();
            if (responseTypes.contains(ZipsZcloud.response_type.ALERT_USER)) {
                // Set after put, so it changes the in-memory threat passed to notifyNewThreat, not
                // the values already inserted.
                threat.setAlertVisible(true);
            }
            ZDetectionInternal.notifyNewThreat(result, threat);
            //threat is logged to the DB, now take any other actions requested by the Server
            for ( ZipsZcloud.response_type response : responseTypes )
            {
                // Responses run in list order, and a repeated response runs again. ALERT_USER and
                // any unknown value fall to default, because ALERT_USER was already handled above.
                switch ( response )
                {
                    case DISABLE_BLUETOOTH:
                        disconnectBluetooth();
                        break;
                    case DISCONNECT_WIFI:
                        disconnectWifi(context);
                        break;
                    case KILL_PROCESS:
                        // The package name and PID come from the raw event, not from the converted
                        // Threat.
                        killProcess(context, carrier.getActionReportAttack().getAttackInformation().getPackageName(), carrier.getActionReportAttack().getAttackInformation().getProcessPid());
                        break;
                    case KNOX_ACTION_NETWORK:
                        applyKnoxProtection( context, carrier.getActionReportAttack().getAttackInformation() );
                        break;
                    default:
                        // Ignore;
                        break;
                }

            }

        }
    }

}
