/*
 * Scans newly installed apps and updates the threat log when apps are removed. onReceive drops
 * broadcasts on an emulator or before detection has started. It then calls goAsync and hands each
 * broadcast to a single-thread executor that is created when first needed. A counter, guarded by
 * the class lock, tracks unfinished tasks; the last task to finish shuts the executor down and
 * clears it. For an added UID, every package under it joins one scan session. For a removal that
 * is not part of an update, the threat log is searched and the removal is reported.
 */
package com.prinevia.zdetection.vulntests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.ThreatUtils;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.scan.MalwareScanner;
import com.prinevia.zdetection.scan.MalwareScanner.ScanEngine;
import com.prinevia.zdetection.scan.MalwareScanner.ScanSession;
import com.prinevia.zdetection.SignatureHelper;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Broadcast receiver that scans newly installed packages and handles removed ones.
 */
public class PackageAddedReceiver extends BroadcastReceiver {

    /** Number of submitted tasks that have not finished yet. */
    private int pendingCount = 0;

    /** Executor that performs the package additions and removals. */
    private ExecutorService executor;
    /** Scans the packages belonging to the UID of a newly added package. */
    private void handleAddedPackage(Context context, Intent intent) {
        // Any exception, including getApplicationInfo's NameNotFoundException for a package that
        // vanished mid-loop, is logged and the scan is then never started.
        try {

            // A missing UID extra gives -1, and the null-or-empty check below then decides whether
            // anything is scanned.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);

            logInfo("\tdoAddedCheck: " + intent);

            // Several packages can share one UID, so all of them are scanned, not only the package
            // named in the intent data.
            String[] packages = context.getPackageManager().getPackagesForUid(uid);

            if (packages != null && packages.length > 0) {

                // One session collects every package of the UID, so a single scan run covers them
                // all.
                ScanSession scanSession = MalwareScanner.newSession(context);
                scanSession.addEngine(ScanEngine.ZBLB);

                logInfo("\t\tScanning newly added package(s): " + packages.length);

                for (String pkg : packages) {

                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);

                    scanSession.addApplication(info);

                    logInfo("\t\tPackage: " + pkg);
                    logInfo("\t\tPath: " + info.publicSourceDir);

                    /* Check if package is whitelisted. If so, then remove from malware logs. */
                    if (ZDetectionInternal.isAppWhiteListed(info.publicSourceDir)) {
                        // Log entries are matched by the APK path, not the package name; a
                        // whitelisted app is still added to the scan session.
                        ThreatUtils.removePackageFromThreatLogs(context, info.publicSourceDir);
                    }
                }

                /* If there was a malware check earlier, then update the last malware check
                 * timestamp. */
                if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0) {
                    // Only refreshed when a date was stored before, so a device that never ran a
                    // malware check keeps 0.
                    ZipsStatistics.setStat("STAT_MALWARE_DATE",
                            System.currentTimeMillis());
                }

                // Signatures are refreshed before the scan is built and started.
                SignatureHelper.refresh(context);

                scanSession.build().start();
            }
        }
        catch (Exception e) {
            ZLog.errorException("Malware check error", e);
        }
    }

    /**
     * Handles a removed package by checking it against the threat log.
     * @param context An Android context.
     * @param intent The package removed broadcast.
     */
    private void handleRemovedPackage(Context context, Intent intent) {

        logInfo("\tdoRemovedCheck: " + intent);

        // A removal broadcast carries a "package:" URI, so without data there is no name to look
        // up.
        if (intent == null || intent.getData() == null) {
            logInfo("\t\tIntent isn't valid. Ignoring.");
            return;
        }

        try {
            // For the URI "package:com.example.app" the scheme-specific part is "com.example.app".
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            logInfo("\t\tRemoved package: package=" + packageName);

            /* Read the threat log. */
            List<Threat> threatLog = CupboardFactory.cupboard().withContext(context).query(
                    ZDetectionProvider.getContentUriThreatsApps(context),
                    Threat.class).list();

            logInfo("\t\tThreat Log: count=" + threatLog.size());

            /* Check if a threat entry has the removed packages string. */
            for (Threat threat : threatLog) {
                // TextUtils.equals also treats two nulls as equal; the break means only the first
                // matching entry is acted on.
                if (TextUtils.equals(threat.getPackageName(), packageName)) {

                    logInfo("\t\t\tUninstalled an app in the malware event! : " + threat.getMalwareName());

                    SignatureHelper.refresh(context);

                    ZDetectionInternal.getConfiguration().applyKnoxProtectionToPackage(context, threat.getPackageName(), true);

                    break;
                }
            }

            // Reported whether or not any threat entry matched.
            ThreatUtils.reportThreatRemoved(packageName);

        } catch (Exception e) {
            ZLog.errorException("Exception in doRemovedCheck()", e);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        logInfo("zIPS PackageAddedreceiver has been called: " + intent.getAction());

        if (ZDetection.isEmulator(context)) {
            logInfo("Device is emulator, ignoring");
            return;
        }

        if (!ZDetectionInternal.hasZDetectionStarted()) {
            logWarning("PackageAddedReceiver received intent but zdetection not yet started, ignoring");
            return;
        }

        // The task's completion block takes the same lock, so creating, counting and shutting down
        // the executor cannot interleave.
        synchronized (PackageAddedReceiver.class) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            // Counted before submitting, so a task that finishes meanwhile cannot see zero and
            // shut this executor down.
            ++pendingCount;
            // Keeps the broadcast, and so the process, alive until the task below is done.
            final PendingResult pendingResult = goAsync();

            // With one worker thread, broadcasts are handled one at a time in arrival order.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                        handleAddedPackage(context, intent);
                    } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        handleRemovedPackage(context, intent);
                    }

                    synchronized (PackageAddedReceiver.class) {
                        --pendingCount;
                        // Example: two broadcasts raise the count to 2; the first finishing task
                        // lowers it to 1 and keeps the executor; the second reaches 0, shuts it
                        // down and clears it.
                        if (pendingCount == 0) {
                            executor.shutdown();
                            executor = null;
                        }
                    }
                    // Finished only after the counter update, so the broadcast stays alive until
                    // the task's bookkeeping is done.
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            });
        }
    }

    /**
     * Every line gets the receiver's name as a prefix.
     */
    static void logWarning(String logline) {
        ZLog.w("PackageAddedReceiver: " + logline);
    }
    static void logInfo(String logline) {
        ZLog.i("PackageAddedReceiver: " + logline);
    }
}
