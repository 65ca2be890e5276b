/*
 * Application object that starts crash reporting and remote logging with UI event capture in
 * onCreate, and sets up the detection SDK when asked to. onCreate also stores the instance and
 * application context in static fields, read by getInstance and getAppContext. initializeZiap,
 * guarded by a flag, passes the license key read from a raw resource and registers a callback that
 * keeps the latest DetectionState for getCurrentState. It also records the root check result for
 * getIsRooted and starts ScanService.
 */
package com.pellera.antivirus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.crashlytics.android.Crashlytics;
import com.pellera.antivirus.service.ScanService;
import com.pellera.antivirus.utils.SharedPreferenceHelper;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.ZDetection;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;

public class ZiapApplication extends Application {

    private static final String TAG = "ZiapApplication";

    private static ZiapApplication instance;
    private static Context context;
    /**
     * This stays null until the callback registered in initializeZiap first fires.
     */
    private DetectionState currentDetectionState = null;
    private boolean ziapInitialized = false;
    /**
     * This stays false until initializeZiap runs the root check.
     */
    private boolean isRooted = false;

    private void info(final String message) {
        // Every message is written at error level under TAG.
        Log.e(TAG, message);
    }

    public boolean getIsRooted() {
        return isRooted;
    }
    
    public boolean isFullyScanned() {
        // Reads the PREF_FULLY_SCANNED preference and defaults to false when it was never written.
        return SharedPreferenceHelper.getSharedPreferenceBoolean(this, SharedPreferenceHelper.PREF_FULLY_SCANNED, false);
    }


    public static ZiapApplication getInstance() {
        return instance;
    }

    public DetectionState getCurrentState() {
        return currentDetectionState;
    }

    // --------------------------------------------------------------------------------- //
    // Ziap SDK get license key method
    // --------------------------------------------------------------------------------- //

    private byte[] getLicenseKey() {
        getResources().openRawResource(R.raw.ziap);
        byte[] licenseKey = null;

        try {
            final Resources resources = getResources();
            final InputStream rawResources = resources.openRawResource(R.raw.ziap);

            // The buffer is sized from available() and filled by a single read call.
            licenseKey = new byte[rawResources.available()];
            rawResources.read(licenseKey, 0, rawResources.available());

            return licenseKey;
        } catch (Exception e) {
            // do nothing
        }

        // This is reached only after an exception: the result is null if the exception came before
        // the buffer was allocated, and otherwise the allocated buffer.
        return licenseKey;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // on platform versions without built-in multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // These static references stay null until the application's onCreate has run.
        instance = this;
        context=getApplicationContext();
        Bugfender.init(this, "YOUR_BUGFENDER_APP_KEY", false);
        Bugfender.enableLogcatLogging();
        Bugfender.enableUIEventLogging(this);
    }



    /***
     * Initializes the Ziap SDK once: license key, state callback, root check and scan service.
     */
    protected void initializeZiap() {
        // The flag is set before the steps run, so a failure in any later step still blocks a
        // second attempt.
        if (!ziapInitialized) {
            ziapInitialized = true;
            try {
                com.prinevia.zdetection.api.v1.ZDetection.setLicenseKey(getLicenseKey(), false);
            } catch (Exception e) {
                // A failure to set the license key is printed, and setup continues with the
                // callback, the root check and the service.
                e.printStackTrace();
            }
            com.prinevia.zdetection.api.v1.ZDetection.addDetectionStateCallback(detectionStateCallback);
            // Root status is computed only here, so getIsRooted returns false before
            // initializeZiap runs.
            isRooted = ZDetection.isRootedOrJailbroken(getApplicationContext());
            startService(new Intent(this, ScanService.class));
        }
    }


    // --------------------------------------------------------------------------------- //
    // Detection state callback
    // --------------------------------------------------------------------------------- //

    private final DetectionStateCallback detectionStateCallback = new DetectionStateCallback() {
        @Override
        public void onStateChanged(DetectionState previousState, DetectionState newState) {
            // Only the newest state is kept, and previousState is discarded.
            currentDetectionState = newState;
        }
    };

    public static Context getAppContext() {
        return ZiapApplication.context;
    }
}
