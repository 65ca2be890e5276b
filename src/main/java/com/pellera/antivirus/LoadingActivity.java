/*
 * Shows a device dashboard (installed app count, file count on external storage, RAM and storage
 * figures) and drives a malware scan through a permission check, a wait for authentication and a
 * quick scan. onStart checks permissions, and once they are granted the application initializes;
 * onResume registers a listener that keeps detectionState current. A quick scan, started by
 * processLoadingState or by the quick-scan button, reports through malwareScanCallback, whose
 * onScanStart starts a 500 ms timer that calls processLoadingState again and again.
 * processLoadingState reads detectionState and the scan flags, updates the status texts and stops
 * the timer when loading ends. Detected app names are kept in malwareFound and saved as
 * ThreatDetails rows, which the threats views open in a list screen.
 */
package com.pellera.antivirus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.database.ThreatDetails;
import com.pellera.antivirus.utils.AppUtil;
import com.pellera.antivirus.utils.ConnectionUtils;
import com.pellera.antivirus.utils.SharedPreferenceHelper;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZPermissionResultIF;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ZPermissionResultIF so the permission checker started in onStart or by the
 * ask_permission view reports back through onPermissionResult and getJustificationIntent.
 */
public class LoadingActivity extends AppCompatActivity implements ZPermissionResultIF {

    private static void info(String msg) {
        Log.i("LoadingActivity", msg);
    }

    /**
     * Guards processLoadingState, which runs on both the timer thread and the scan callback
     * threads, and malwareFound, which the scan thread fills while other threads read or clear it.
     */
    private final Object syncObject = new Object();
    /**
     * App names in the order they were reported; being a set, the same name reported twice counts
     * once. Its size drives the threats counter and the safe/unsafe banner in setScanningLabel.
     */
    private LinkedHashSet<String> malwareFound = new LinkedHashSet<>();
    /**
     * Set by onScanError and read by processLoadingState once the quick scan is marked complete;
     * non-null selects the exception branch instead of saving the fully-scanned preference.
     */
    private Exception quickScanException = null;
    /**
     * Runs processLoadingState every 500 ms while loading; null when none runs. cancelProgress
     * nulls it so startListeningForAuthentication builds a new one, since a cancelled
     * java.util.Timer cannot take new tasks.
     */
    private Timer progressTimer = null;
    /**
     * Handle of the scan started in doQuickScan; onDestroy uses it to stop a scan still running.
     */
    private MalwareScanController controller = null;
    /**
     * Set by onScanComplete or onScanError; until then processLoadingState only adds dots to the
     * quick-scan text and returns.
     */
    private boolean quickScanComplete = false;
    /**
     * Once true, processLoadingState does not start another scan; the quick-scan button sets it
     * too.
     */
    private boolean requestedQuickScan = false;
    private ZPermissionChecker permissionChecker;


    /**
     * Latest state from the detection listener, or the application's current state when none has
     * arrived yet; processLoadingState reads it on every pass.
     */
    private DetectionState detectionState;
    Animation blinkAnimation;
    LinearLayout threatsLayout,deviceSafeLayout,quickScanLayout;
    TextView startButton, askPermissionView,installedAppCountView,totalFilesCountView,totalRamView,totalUsageView,internalStorageView,
             externalStorageView,threatsView,scanningLabelView;
    public ArcProgress scanProgress;
    /**
     * True after completion or error, so processLoadingState shows "Scan completed"; onScanStart
     * resets it.
     */
    boolean scanFinished;


    @Override
    public void onPermissionResult(List<String> granted, List<String> revoked) {
        // An empty revoked list means every requested permission was granted.
        if (revoked.size() == 0) {

            askPermissionView.setVisibility(View.GONE);

            // all the permissions needed to load zIAP are approved
            ZiapApplication.getInstance().initializeZiap();

            Log.d("isFullyLoaded()"," :: "+isFullyLoaded());
            // Loading may already be complete from an earlier run, in which case the timer and the
            // state listener are dropped at once.
            if (isFullyLoaded()) {
                onFullyLoaded();
            }


            // Recounts the files on external storage now that the permissions are in place,
            // replacing the count taken in initialize.
            List<File> externalFiles = getListFiles(Environment.getExternalStorageDirectory());
            if (totalFilesCountView != null) {
                if (externalFiles != null){
                    totalFilesCountView.setText(""+externalFiles.size());
                }else{
                    totalFilesCountView.setText(0);
                }

            }



        } else {
            // Lists each revoked permission on its own line after the heading, e.g. two revoked
            // permissions give four lines ending in "Stopped loading."; the ask_permission view is
            // shown so a tap re-runs the check.
            String info = "You must accept the following permissions:";
            for (String r : revoked) {
                info += "\n" + r;
            }
            info += "\nStopped loading.";
            setText(R.id.loading_text, info);
            setScanningLabel("Permissions denied!",true);
            askPermissionView.setVisibility(View.VISIBLE);
        }
        info("onPermissionResult()");
    }

    @Override
    public Intent getJustificationIntent() {
        // no justification dialog is used
        return null;
    }

    /**
     * Stops the repeated processLoadingState passes; a task already running finishes its current
     * pass.
     */
    private void cancelProgress() {
        // cancel the timer
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * With a network a server scan starts at once; without one a local scan starts only if the
     * cloud is running. When no scan starts, no callback follows, so the timer is not started from
     * here and controller keeps its previous value.
     */
    private void doQuickScan(MalwareScanCallback scanCallback) {
        info("doQuickScan()");
        // LOCAL is the default and switches to SERVER only when the connection check passes.
        ScanType scanType = ScanType.LOCAL;
        if (ConnectionUtils.isNetworkConnected()) {
            scanType = ScanType.SERVER;
            controller = ZDetection.startMalwareScan(getApplicationContext(), scanType, scanCallback);
        } else {
            // without a network, a local scan is only possible once authenticated
            if (!DetectionStateUtil.isCloudRunning(detectionState)) {
                setScanningLabel("Authenticating.\nEnsure Internet Connection Active",
                        true);

            }else{
                controller = ZDetection.startMalwareScan(getApplicationContext(), scanType, scanCallback);
            }

        }
    }

    // will return true if zIAP is in the session enabled state and we've already done a quick scan
    private boolean isFullyLoaded() {
        // All three conditions are read from the application's current state, not from the
        // activity's detectionState field.
        return  ZiapApplication.getInstance().isFullyScanned() && DetectionStateUtil.isCloudRunning(ZiapApplication.getInstance().getCurrentState()) && DetectionStateUtil.isEngineDetecting(ZiapApplication.getInstance().getCurrentState());
    }


    /**
     * After this, processLoadingState runs only from scan callbacks, and detectionState stops
     * updating until onResume registers the listener again.
     */
    private void onFullyLoaded() {
        info("onFullyLoaded()");
        // remove the timer task
        cancelProgress();
        // remove the callback for detection state
        ZDetection.removeDetectionStateCallback(detectionStateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        info("onResume()");
        // needsCheck(0) returning false means the permissions are already held; otherwise the
        // listener is left unregistered until a later resume.
        if (!permissionChecker.needsCheck(0)) {
            // check to make sure that there is a detection state
            if (detectionState == null)
                detectionState = ZiapApplication.getInstance().getCurrentState();

            // attach a callback to listen for detection state (authentication) changes
            ZDetection.addDetectionStateCallback(detectionStateListener);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        info("onPause()");
        // The timer is not restarted by onResume; only the next onScanStart starts it again.
        cancelProgress();

        // remove the callback for detection state
        ZDetection.removeDetectionStateCallback(detectionStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        info("onDestroy()");
        // stop a scan that is still running
        if (controller != null) {
            // Stopping here keeps the scan from reporting to an activity that has been destroyed.
            controller.stopScan();
            controller = null;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        info("onCreate()");
        // startButton and askPermissionView are looked up before initialize because
        // setScanningLabel and onPermissionResult use them.
        startButton = (TextView) findViewById(R.id.strt_btn);
        askPermissionView = (TextView) findViewById(R.id.ask_permission);
        initialize();
        askPermissionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-runs the permission request; the result arrives in onPermissionResult.
                permissionChecker.checkPermissions(LoadingActivity.this);
            }
        });
    }

    /**
     * Fills every dashboard figure once and wires the click listeners; everything runs on the UI
     * thread during onCreate, including the full walk of external storage.
     */
    private void initialize(){
        installedAppCountView = (TextView) findViewById(R.id.installed_app_count);
        scanProgress = (ArcProgress) findViewById(R.id.scan_progress);
        totalFilesCountView = (TextView) findViewById(R.id.total_files_count);
        scanningLabelView = (TextView) findViewById(R.id.scanning_lbl);
        threatsView = (TextView) findViewById(R.id.threats);
        internalStorageView = (TextView) findViewById(R.id.internal_storage);
        totalRamView = (TextView) findViewById(R.id.total_ram);
        totalUsageView = (TextView) findViewById(R.id.total_usage);
        externalStorageView = (TextView) findViewById(R.id.external_storage);
        threatsLayout = (LinearLayout) findViewById(R.id.threats_layout);
        deviceSafeLayout = (LinearLayout) findViewById(R.id.is_device_safe);
        quickScanLayout = (LinearLayout) findViewById(R.id.quick_scan);
        // Flag 0 asks the package manager for all installed applications without extra metadata;
        // only the count is shown.
        installedAppCountView.setText(""+getPackageManager().getInstalledApplications(0).size());
        List<File> externalFiles = getListFiles(Environment.getExternalStorageDirectory());
        if (externalFiles != null){
            totalFilesCountView.setText(""+externalFiles.size());
        }else{
            totalFilesCountView.setText(0);
        }
        // Both RAM figures are formatted with formatSize, e.g. 3221225472 bytes becomes "3 Gb".
        totalRamView.setText(formatSize(getTotalRAM()));
        totalUsageView.setText(formatSize(getAvailableRAM()));
        // Shown as free over total, for example "12.5 Gb/32 Gb".
        internalStorageView.setText(getAvailableInternalMemorySize() + "/" +getTotalInternalMemorySize());

        // Fades alpha from 0 to 1 over 500 ms after a 20 ms offset, then reverses and repeats
        // without end; setScanningLabel starts or clears it on the scanning label.
        blinkAnimation = new AlphaAnimation(0, 1);
        blinkAnimation.setDuration(500);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        // Both the threats counter and the safe/unsafe banner open the stored-threats list.
        threatsLayout.setOnClickListener(threatsClickListener);
        deviceSafeLayout.setOnClickListener(threatsClickListener);
        quickScanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual scan clears the previous names and the counter first, and counts as the
                // requested quick scan, so processLoadingState does not start a second one.
                synchronized (syncObject) {
                    // The names are cleared under the lock because the scan thread adds to the
                    // same set.
                    malwareFound.clear();
                }
                threatsView.setText("0");
                requestedQuickScan = true;
                quickScanComplete = false;
                doQuickScan(malwareScanCallback);
            }
        });
        // On Lollipop and later each removable storage root writes the label, so with several
        // removable roots the last one in the set's order is shown; with none, the label keeps its
        // layout text. The mounted check reads the primary external storage state.
        String[] storageDirectories = getStorageDirectories(LoadingActivity.this);
        int i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (i = 0; i < storageDirectories.length; i++) {
                File storageDir = new File(storageDirectories[i]);
                if (Environment.isExternalStorageRemovable(storageDir)) {
                    if (externalMemoryAvailable()) {
                        externalStorageView.setText(sdCardFreeSize(storageDir) + "/" + sdCardTotalSize(storageDir));
                    }else{
                        externalStorageView.setText("NA");
                    }

                }
            }
        } else {
            // Before Lollipop only the primary external storage is considered, shown only when it
            // is both removable and mounted, otherwise "NA".
            if (Environment.isExternalStorageRemovable()) {
                if (externalMemoryAvailable()) {
                    externalStorageView.setText(sdCardFreeSize(Environment.getExternalStorageDirectory()) + "/" + sdCardTotalSize(Environment.getExternalStorageDirectory()));
                }else{
                    externalStorageView.setText("NA");
                }

            }else{
                externalStorageView.setText("NA");
            }
        }

        // The flag defaults to false, so the scan warning appears on every launch until the stored
        // preference reads true.
        boolean isFirstTime = SharedPreferenceHelper.getSharedPreferenceBoolean(LoadingActivity.this,
                            SharedPreferenceHelper.PREF_FIRST_TIME, false);
        if (!isFirstTime)
            AppUtil.showScanWarning(LoadingActivity.this);

    }

    private static String sdCardTotalSize(File rootDir) {
        // Total size is block count times block size, using the long getters on API 18 and later
        // and the int getters before; e.g. 1000 blocks of 4096 bytes give 4096000 bytes, shown as
        // "3.9 Mb".
        StatFs stat = new StatFs(rootDir.getPath());
        long blockSize = 0;
        long totalBlocks = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();

        }
        return formatSize(totalBlocks * blockSize);
    }


    private static String sdCardFreeSize(File rootDir) {
        // getFreeBlocks counts every free block, including blocks the filesystem reserves, so it
        // can be larger than the available-block count used for internal storage.
        StatFs stat = new StatFs(rootDir.getPath());

        long blockSize = 0;
        long availableBlocks = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getFreeBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getFreeBlocks();
        }
        return formatSize(availableBlocks * blockSize);
    }

    public static String[] getStorageDirectories(Context context) {
        // Cuts each app-specific external files directory at "/Android/data/" to get its storage
        // root, e.g. "/storage/emulated/0/Android/data/<pkg>/files" gives "/storage/emulated/0".
        // Null entries, which stand for volumes that are not available, and paths without the
        // marker are skipped; the set removes duplicates and keeps no order.
        Set<String> storageRoots = new HashSet<String>();

        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 0; i < externalFilesDirs.length; i++) {
            if (externalFilesDirs[i] == null) {
                continue;
            }
            String path = externalFilesDirs[i].getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            if (index < 0 || index > path.length()) {
                continue;
            }
            storageRoots.add(path.substring(0, index));
        }

        return storageRoots.toArray(new String[0]);
    }

    public static boolean externalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
        // false.
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    public static String getAvailableExternalMemorySize() {
        // Returns "ERROR" instead of a size when external storage is not mounted; otherwise counts
        // only blocks available to apps.
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = 0;
            long availableBlocks = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBlocks = stat.getAvailableBlocksLong();
                blockSize = stat.getBlockSizeLong();
            } else {
                availableBlocks = stat.getAvailableBlocks();
                blockSize = stat.getBlockSize();
            }
            return formatSize(availableBlocks * blockSize);
        } else {
            return "ERROR";
        }
    }

    public static String getTotalExternalMemorySize() {
        // Same block-count times block-size computation as sdCardTotalSize, on the primary
        // external storage, with "ERROR" when it is not mounted.
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = 0;
            long totalBlocks = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                totalBlocks = stat.getBlockCountLong();
                blockSize = stat.getBlockSizeLong();
            } else {
                totalBlocks = stat.getBlockCount();
                blockSize = stat.getBlockSize();

            }
            return formatSize(totalBlocks * blockSize);
        } else {
            return "ERROR";
        }
    }

    /*** Internal storage ****/

    public String getTotalInternalMemorySize() {
        // Measures the data partition, where app data lives.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = 0;
        long totalBlocks = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalBlocks = stat.getBlockCountLong();
            blockSize = stat.getBlockSizeLong();
        } else {
            totalBlocks = stat.getBlockCount();
            blockSize = stat.getBlockSize();

        }
        return formatSize(totalBlocks * blockSize);
    }

    public String getAvailableInternalMemorySize() {
        // Available blocks exclude reserved ones, so this is the space apps can actually use.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = 0;
        long availableBlocks = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return formatSize(availableBlocks * blockSize);
    }

    /************* formats a size in bytes ***********/
    public static String formatSize(long size) {

        // Units are powers of 1024 and the largest unit not above the size is chosen: 500 gives
        // "500 byte", 1536 gives "1.5 Kb". Negative sizes fall into the byte branch since they are
        // below kb; eb is 1024^6, which still fits in a long.
        long kb = 1024;
        long mb = (kb * 1024);
        long gb = mb * 1024;
        long tb = gb * 1024;
        long pb = tb * 1024;
        long eb = pb * 1024;

        if (size < kb)
            return floatForm(size) + " byte";
        else if (size >= kb && size < mb)
            return floatForm((double) size / kb) + " Kb";
        else if (size >= mb && size < gb)
            return floatForm((double) size / mb) + " Mb";
        else if (size >= gb && size < tb)
            return floatForm((double) size / gb) + " Gb";
        else if (size >= tb && size < pb)
            return floatForm((double) size / tb) + " Tb";
        else if (size >= pb && size < eb)
            return floatForm((double) size / pb) + " Pb";
        else if (size >= eb)
            return floatForm((double) size / eb) + " Eb";
        else
            return "???";
    }

    public static String floatForm(double d) {
        // "#.#" keeps at most one decimal and drops a trailing zero with the default half-even
        // rounding: 2.0 gives "2" and 1.25 gives "1.2". The separator follows the default locale.
        return new DecimalFormat("#.#").format(d);
    }

    /*** available RAM */
    private long getAvailableRAM() {
        // availMem is what the system reports as currently available; it fills the usage view.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }


    private long getTotalRAM() {
        // totalMem is the total memory the system reports to apps.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    private List<File> getListFiles(File parentDir) {
        // Breadth-first walk with a queue: directories are expanded and regular files collected,
        // so the result holds every listable file below parentDir and no directories. Directories
        // whose listFiles returns null contribute nothing, and a null parentDir gives an empty
        // list.
        Log.e("getListFiles", "getListFiles");
        List<File> inFiles = new ArrayList<>();
        Queue<File> files = new LinkedList<File>();
        if (parentDir != null) {
            Log.e("getListFiles", "getListFiles" + inFiles);
            if (parentDir.listFiles() != null) {
                files.addAll(Arrays.asList(parentDir.listFiles()));
                Log.e("getListFiles", "getListFiles" + inFiles);
            }
            while (!files.isEmpty()) {
                File file = files.remove();
                if (file.isDirectory()) {
                    if (file.listFiles()!=null){
                        files.addAll(Arrays.asList(file.listFiles()));
                    }
                } else if (file.isFile()) {
                    inFiles.add(file);
                }
            }
            Log.e("getListFiles", "getListFiles" + inFiles);
        }

        return inFiles;
    }

    View.OnClickListener threatsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The list opens only when the database holds at least one threat row.
            AntiVirusDatabase db = AntiVirusDatabase.getAppDatabase(LoadingActivity.this);
            List<ThreatDetails> storedThreats = db.threatDetailsDao().getAll();
            if (storedThreats.size()>0){
                ArrayList<String> malwareStrings;
                // A copy of the names is taken under the lock so the scan thread can keep adding
                // while the list screen reads its own list.
                synchronized (syncObject) {
                    malwareStrings = new ArrayList<>(malwareFound);
                }
                // Request code 11122 is the one onActivityResult checks.
                ListThreatActivity.instantiate(LoadingActivity.this,malwareStrings,11122);
            }else{
                Toast.makeText(LoadingActivity.this,"Nothing to show",Toast.LENGTH_LONG).show();
            }

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // prepares a permission checker for zIAP permissions
        permissionChecker = new ZPermissionChecker(this);

        // if we have all of the available permissions
        if (!permissionChecker.needsCheck(0)) {
            /* We have all of the permissions that we need, now proceed with initialization.
             */
            ZiapApplication.getInstance().initializeZiap();

            Log.d("isFullyLoaded()"," :: "+isFullyLoaded());
            if (isFullyLoaded()) {
                onFullyLoaded();
            }


        } else {
            /* We don't have the permissions that we want, request them.
             */
            permissionChecker.checkPermissions(this);
        }
    }


    private void setText(final int viewId, final String textContent) {
        // Posted to the UI thread so the timer and scan callback threads can call it; the view is
        // looked up only when the runnable runs.
        LoadingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView textView = (TextView) findViewById(viewId);
                if (textView != null) {
                    textView.setText(textContent);
                    // show text field (if hidden), when it is set
                    textView.setVisibility((TextUtils.isEmpty(textContent)) ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    private String getCurrentText(int viewId) {
        final TextView textView = (TextView) findViewById(viewId);
        // Returns "" when the view is not found, so appending dots then starts from an empty text.
        return (textView != null) ? textView.getText().toString() : "";
    }

    /* Periodically updates the status text fields on the loading activity:
     * loading_text, rooted_text, error_text, authentication_text, quickscan_text and detection_text
     */
    private void processLoadingState() {
        info("processLoadingState()");
        // The lock is held for the whole pass so timer passes and callback passes do not
        // interleave. Each early return leaves the timer running, so the next pass retries.
        synchronized (syncObject) {
            setText(R.id.loading_text, "Loading zIAP...");

            // A rooted device stops the timer and ends loading with only the rooted message.
            if (ZiapApplication.getInstance().getIsRooted()) {
                setText(R.id.rooted_text, "Rooted: true - Stopping load.");
                cancelProgress();
            } else {
                setText(R.id.rooted_text, "Rooted: false");
                // With no state yet the pass returns and the next timer tick tries again.
                if (detectionState == null) {
                    if (ZiapApplication.getInstance().getCurrentState() == null) {
                        return;
                    } else {
                        detectionState = ZiapApplication.getInstance().getCurrentState();
                    }
                }

                // An error state is shown and the timer stopped; later passes, if any, clear it
                // again only when the error is gone.
                if (DetectionStateUtil.hasErrorState(detectionState)) {
                    setText(R.id.error_text,
                            "Error: " + detectionState.errorState.toString());
                    cancelProgress();
                } else {
                    setText(R.id.error_text, "");
                    Log.e("Authenticating",""+DetectionStateUtil.isCloudRunning(detectionState)+ " :: " + detectionState.cloudState);
                    // While authenticating, each pass appends a dot, e.g. "Authenticating" then
                    // "Authenticating." then "Authenticating..", because the current text is read
                    // back and extended; the first pass writes the base word.
                    if (DetectionStateUtil.isCloudAuthenticatingWithoutError(detectionState)) {
                        if (getCurrentText(R.id.authentication_text).startsWith("Authenticating")) {
                            setScanningLabel("Authenticating.",true);
                            setText(R.id.authentication_text, getCurrentText(R.id.authentication_text)+".");
                            if (!ConnectionUtils.isNetworkConnected()) {
                                setScanningLabel(   "Authenticating.\nEnsure Intenet Connection Active",
                                        true);
                                setText(R.id.authentication_text, getCurrentText(R.id.authentication_text)+".");
                            }
                        } else {
                            setText(R.id.authentication_text, "Authenticating");
                        }
                        // in case the network just comes back, quickscan can proceed by subsequent processLoadingState calls
                    } else if (detectionState.cloudState == ZCloudState.NOT_RUNNING) {
                        setScanningLabel("Initializing...",true);
                        setText(R.id.authentication_text, "Initializing...");
                    } else {
                        setScanningLabel(getString(R.string.lbl_bg_scan),true);
                        setText(R.id.authentication_text, "Authenticated!");
                        // First pass starts the scan; later passes add dots until it completes;
                        // found malware ends loading without saving the fully-scanned flag; an
                        // exception is shown and stops the timer; otherwise the flag is saved.
                        if (!ZiapApplication.getInstance().isFullyScanned()) {
                            // do a quick scan before we turn off the progress/timer.
                            if (!requestedQuickScan) {
                                requestedQuickScan = true;
                                setScanningLabel(getString(R.string.lbl_bg_scan),true);
                                setText(R.id.quickscan_text, "Running quick scan ");
                                doQuickScan(malwareScanCallback);
                                return; // skip over trying to stop the progress indicator until the requested quick scan is complete
                            } else if (!quickScanComplete) {
                                setText(R.id.quickscan_text, getCurrentText(R.id.quickscan_text) + ".");
                                return; // skip over trying to stop the progress indicator until the requested quick scan is complete
                            } else if (malwareFound.size() > 0) {
                                setScanningLabel("MALWARE DETECTED",false);
                                String currenttext = getCurrentText(R.id.quickscan_text);

                                // Only names not already in the text are added, so repeated passes
                                // do not duplicate lines.
                                for (String malware : malwareFound) {
                                    if (!currenttext.contains(malware)) {
                                        currenttext += "\nApp Name :  " + malware;
                                    }
                                }
                                setText(R.id.quickscan_text, currenttext + "\nStopping load.");
                                cancelProgress();
                                return;
                            }
                            if (quickScanException != null) {
                                setText(R.id.quickscan_text, "Quick scan exception: " + quickScanException.toString());
                                // the controller is no longer used after an error
                                controller = null;
                                cancelProgress();
                            }else{
                                // Saved only when the scan completed with no malware and no
                                // exception.
                                SharedPreferenceHelper.setSharedPreferenceBoolean(LoadingActivity.this, SharedPreferenceHelper.PREF_FULLY_SCANNED, true);
                            }

                        }
                        if (scanFinished) {
                            setScanningLabel("Scan completed",false);
                        }
                        // After an exception this branch is still reached, so loading ends with
                        // the listener removed.
                        setText(R.id.detection_text, "Fully loaded...");
                        onFullyLoaded();
                    }
                }
            }
        }
    }


    public void setScanningLabel(final String msg,boolean isAnimated) {
        // Runs on the UI thread and also refreshes the banner: a non-empty malwareFound shows its
        // size and a red background, otherwise the banner reads safe on green. The counter is only
        // written when threats exist, so the "0" set by the quick-scan button stays otherwise.
        LoadingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView textView = (TextView) findViewById(R.id.scanning_lbl);
                if (malwareFound.size() > 0) {
                    threatsView.setText(""+malwareFound.size());
                    startButton.setText("Your device is not safe");
                    deviceSafeLayout.setBackgroundResource(R.drawable.red_btn_bg);

                }else{
                    startButton.setText("Your device is safe");
                    deviceSafeLayout.setBackgroundResource(R.drawable.green_btn_bg);
                }

                // The unbraced else covers only startAnimation; setText on the next line runs in
                // both cases.
                if (!isAnimated) {
                    textView.clearAnimation();
                } else

                textView.startAnimation(blinkAnimation);
                textView.setText(msg);

            }
        });
    }

    /**
     * Keeps the latest detection state.
     */
    private DetectionStateCallback detectionStateListener = new DetectionStateCallback() {
        @Override
        public void onStateChanged(DetectionState oldState, DetectionState newState) {
            LoadingActivity.info("onStateChanged(): " + newState);
            // Only stores the new state; processLoadingState acts on it at its next pass.
            detectionState = newState;
        }
    };


    public void startListeningForAuthentication() {
        // Schedules processLoadingState at once and then every 500 ms, reusing the current Timer
        // when one exists and creating one only after cancelProgress has cleared it.
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                processLoadingState();
            }
        };
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        progressTimer.schedule(task, 0, 500);

    }



    final MalwareScanCallback malwareScanCallback = new MalwareScanCallback() {
        @Override
        public void onScanStart(int maxProgressValue) {
            info("onScanStart(): " + maxProgressValue);

            // This pass runs before the timer starts, so the state text appears straight away.
            processLoadingState(); // to display any text about the detection and authentication state before the callback is triggered

            scanFinished = false;
            setScanningLabel(getString(R.string.lbl_bg_scan),true);
            setArcMaxProgress(maxProgressValue);
            startListeningForAuthentication();

        }

        @Override
        public void onScanProgress(int currentProgressValue) {
            info("onScanProgress(): " + currentProgressValue);
            // The arc update is posted to the view, so this callback may run off the UI thread.
            setArcProgress(currentProgressValue);
            setScanningLabel(getString(R.string.lbl_bg_scan),true);
            processLoadingState();
        }

        @Override
        public void onMaliciousApp(MaliciousAppInfo appInfo) {
            LoadingActivity.info("malicious app name" + appInfo.appName);
            // Added under the lock because the click listeners and processLoadingState read or
            // clear the same set.
            synchronized (syncObject) {
                malwareFound.add(appInfo.appName);
            }
            // Database failures are only printed, so one failed insert does not stop the callback
            // from updating the status.
            try {
                ThreatDetails details = getThreatDetails(appInfo);
                // A null result means the package is already stored, so no row is inserted.
                if (details!=null){
                    AntiVirusDatabase.getAppDatabase(LoadingActivity.this).
                            threatDetailsDao().insertAll(details);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

            processLoadingState();
        }

        @Override
        public void onScanComplete() {
            info("onScanComplete()");
            // Both flags are set before processLoadingState so that pass already sees the scan as
            // finished; the arc is filled to its maximum.
            quickScanComplete = true;
            scanFinished = true;
            setArcProgress(getMaxArcProgress());

            processLoadingState();
        }

        @Override
        public void onScanError(Exception e) {
            info("onScanError(): " + e);
            // allow the activity to finish, if an error occurred
            quickScanComplete = true;
            scanFinished = true;
            quickScanException = e;


            processLoadingState();
        }
    };

    private ThreatDetails getThreatDetails(MaliciousAppInfo appInfo){
        // Builds the row for one detected app and returns it only when its package is not already
        // stored.
        List<ThreatDetails> storedThreats = AntiVirusDatabase.getAppDatabase(LoadingActivity.this).
                threatDetailsDao().getAll();
        ThreatDetails details = new ThreatDetails();


        // The uid is one past the highest stored uid, so it never repeats one still in use after a
        // row is deleted: 0 for an empty table, 4 when the highest is 3.
        int uid = 0;
        for (ThreatDetails row : storedThreats) {
            uid = Math.max(uid, row.getUid() + 1);
        }
        details.setUid(uid);
        details.setName("Suspicious App Detected");
        details.setAttackTime(System.currentTimeMillis());
        details.setDesc(getString(R.string.app_name) + " has detected \n" + appInfo.appName +
                        "\n as a suspicious app.\n" + "\n" + "It is recommended that you remove the app immediately.\nIn the future, we recommend that you download and install well known apps from trusted app stores.");
        details.setPkgName(appInfo.packageName);
        details.setRemovable(true);
        // The type is stored as the enum's string form.
        details.setType(ThreatType.APK_SUSPECTED.toString());


        if (!isAlreadyEntered(appInfo.packageName)){
            return details;
        }
        return null;

    }

    private boolean isAlreadyEntered(String packageName){
        // Compares package names ignoring case, so "com.Example.App" matches "com.example.app";
        // rows without a package name are skipped.
        boolean isEntered = false;
        List<ThreatDetails> storedThreats = AntiVirusDatabase.getAppDatabase(this).
                threatDetailsDao().getAll();
        for (int i = 0; i < storedThreats.size(); i++) {
            if (storedThreats.get(i).getPkgName() != null) {
                if (storedThreats.get(i).getPkgName().equalsIgnoreCase(packageName)) {
                    isEntered = true;
                    break;
                }
            }
        }
        return isEntered;
    }

    public void setArcMaxProgress(final int maxProgressValue){
        // Posted to the UI thread because onScanStart may run on another thread.
        LoadingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanProgress.setMax(maxProgressValue);
            }
        });
    }

    public int getMaxArcProgress(){

        return scanProgress.getMax();
    }
    public void setArcProgress(final int value) {
        // Uses the view's own post queue, which also runs on the UI thread.
        scanProgress.post(new Runnable() {
            @Override
            public void run() {
                scanProgress.setProgress(value);
            }
        });

    }

    public static void instantiate(Activity activity) {
        // Started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed; the calling activity, if given, is then finished.
        Intent intent = new Intent(ZiapApplication.getAppContext(),
                LoadingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZiapApplication.getAppContext().startActivity(intent);
        if (activity != null)
        activity.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the threats list request with RESULT_OK shows the quick-scan button; every other
        // result is ignored.
        if (requestCode == 11122 && resultCode == Activity.RESULT_OK){
            quickScanLayout.setVisibility(View.VISIBLE);
        }
    }
}
