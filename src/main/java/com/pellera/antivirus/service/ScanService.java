/*
 * Runs threat detection in the background and records each threat the detection library reports. A
 * started intent registers three callback objects across five kinds of detection, and every
 * callback leads into showThreat. showThreat builds a ThreatDetails record and stores it unless it
 * repeats a package already on file. It then broadcasts the threat inside the app and posts a
 * notification that opens Splash. The malicious-app callback also clears the fully-scanned
 * preference first. stopZiap unregisters by passing the same callback instances, so they are kept
 * as final fields.
 */
package com.pellera.antivirus.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pellera.antivirus.R;
import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;
import com.pellera.antivirus.utils.SharedPreferenceHelper;
import com.pellera.antivirus.utils.Splash;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;

import java.util.ArrayList;

public class ScanService extends IntentService {

    /**
     * Rebuilt for every threat; it is held as a field only between building and posting the
     * notification.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * Shared by the rogue network, device-compromised and rogue SSL certificate detectors, so one
     * stopDetecting call in stopZiap covers all three.
     */
    private final ThreatCallback generalThreatCallback = new ThreatCallback() {
        @Override
        public void onThreat(Uri uri, Threat threat) {
            showThreat(threat,uri);
        }
    };

    /**
     * Registered only for critical threats, and unregistered separately in stopZiap.
     */
    private final ThreatCallback criticalThreatCallback = new ThreatCallback() {
        @Override
        public void onThreat(Uri uri, Threat threat) {
            showThreat(threat,uri);
        }
    };

    private final ThreatCallback maliciousAppCallback = new ThreatCallback() {
        @Override
        public void onThreat(Uri uri, Threat threat) {
            // A malicious app means the device can no longer count as fully scanned, so the flag
            // is cleared before the threat is recorded.
            SharedPreferenceHelper.setSharedPreferenceBoolean(ScanService.this, SharedPreferenceHelper.PREF_FULLY_SCANNED,false);
            showThreat(threat,uri);
        }
    };

    public ScanService() {
        super("ScanService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        startZiap();
    }


    public void startZiap() {
        // Each detector gets the application context, which outlives this IntentService; the
        // service stops itself once onHandleIntent returns.
        ZDetection.detectCriticalThreats(ScanService.this.getApplicationContext(), criticalThreatCallback);
        ZDetection.detectRogueNetwork(this.getApplicationContext(), generalThreatCallback);
        ZDetection.detectMaliciousApp(this.getApplicationContext(), maliciousAppCallback);
        ZDetection.detectDeviceCompromised(this.getApplicationContext(), generalThreatCallback);
        ZDetection.detectRogueSSLCert(this.getApplicationContext(), generalThreatCallback);

    }

    /**
     * Unregistering passes the same final callback instances that startZiap registered.
     */
    public void stopZiap() {
        ZDetection.stopDetecting(criticalThreatCallback);
        ZDetection.stopDetecting(generalThreatCallback);
        ZDetection.stopDetecting(maliciousAppCallback);
        Log.i("ziap","Stoppedddddd");
    }


    /**
     * Sent only within this app process; receivers register for the threat-event action and read
     * the type, severity and description extras.
     */
    private void broadcastThreat(Threat threat) {
        Intent intent = new Intent("threat-event");
        intent.putExtra("type", threat.getThreatType().getValue());
        intent.putExtra("severity", threat.getSeverity());
        intent.putExtra("description", threat.getHumanThreatSummary().toString());

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    private void showThreat(Threat threat, Uri uri) {
        Log.d("showThreat","showThreat");
        // Null means an app threat whose package is already stored, so no row is added, but the
        // broadcast and notification below still happen.
        ThreatDetails threatDetails = getThreatDetails(threat);
        // A database failure is printed and swallowed, so the threat is still broadcast and shown.
        try {
            if (threatDetails!=null) {
                AntiVirusDatabase antiVirusDatabase = AntiVirusDatabase.getAppDatabase(this);
                antiVirusDatabase.threatDetailsDao().insertAll(threatDetails);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        broadcastThreat(threat);
        Log.d("showThreat","showThreat");

        notificationBuilder = new NotificationCompat.Builder(this, "").setSmallIcon(R.drawable.dfs_antivirus)
                .setContentTitle("DFS").setDefaults(Notification.DEFAULT_ALL)
                .setContentText(threat.getHumanThreatName());

        Intent intent = new Intent(this, Splash.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every threat notification shares one
        // pending intent to Splash.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        // The notify call below uses the fixed ID 1, so a later threat replaces the earlier
        // notification instead of adding a second one.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Sets an ID for the notification, so it can be updated.
        notificationManager.notify(1,
                notificationBuilder.build());

    }

    /**
     * Only APK_SUSPECTED threats yield a package name, read by casting to the library's database
     * model; every other type returns null.
     */
    public String getPkgName(Threat threat){
        String pkgName = null;
        if (threat.getThreatType() == ThreatType.APK_SUSPECTED){
            com.prinevia.zdetection.db.model.Threat t = (com.prinevia.zdetection.db.model.Threat) threat;
            pkgName = t.getPackageName();
        }
        return pkgName;
    }


    /**
     * Copies the threat's ID, name, attack time and summary into a storable record, with the
     * literal token in the summary swapped for the app name. When a package name exists, the
     * record is marked removable and given a type. If that package is already stored, null is
     * returned instead, so app threats are deduplicated by package while other threats never are.
     */
    private ThreatDetails getThreatDetails(Threat threat)
    {
        ThreatDetails threatDetails = new ThreatDetails();
        threatDetails.setUid(threat.getThreatInternalID());
        threatDetails.setName(threat.getHumanThreatName());
        threatDetails.setAttackTime(threat.getAttackTime());
        if (threat.getHumanThreatSummary() != null) {
            threatDetails.setDesc(threat.getHumanThreatSummary().toString().replace("zIPS", getString(R.string.app_name) + ""));
        }
        String pkgName = getPkgName(threat);
        threatDetails.setPkgName(pkgName);
        if (pkgName!=null) {
            threatDetails.setRemovable(true);
            threatDetails.setType(threat.getHumanThreatType());
            if (isAlreadyEntered(pkgName))
                threatDetails = null;
        }
        return threatDetails;
    }
    /**
     * Loads every stored record and scans them one by one, matching package names without regard
     * to case; a stored com.example.App matches com.example.app. Records with no package are
     * skipped.
     */
    private boolean isAlreadyEntered(String pkgName) {
        boolean isAlreadyEntered = false;
        AntiVirusDatabase antiVirusDatabase = AntiVirusDatabase.getAppDatabase(this);
        ArrayList<ThreatDetails> threatDetailsList = (ArrayList)antiVirusDatabase.threatDetailsDao().getAll();
        for (int itr=0; itr<threatDetailsList.size(); itr++) {
            if (threatDetailsList.get(itr).getPkgName()!=null && threatDetailsList.get(itr).getPkgName().equalsIgnoreCase(pkgName)) {
                isAlreadyEntered = true;
                break;
            }
        }
        return isAlreadyEntered;
    }

}
