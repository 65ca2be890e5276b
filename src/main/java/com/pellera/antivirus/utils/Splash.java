/*
 * Launch screen that obtains the phone-state permission, waits briefly, then runs the activation
 * check or decides from saved state. onCreate and the permission callback both lead to Nextscreen.
 * After a delay, Nextscreen starts AsyncT when online; offline, it proceeds only if activation was
 * saved before. AsyncT reports back through the public setters, the retry and ask-permission views
 * rerun these steps, and onDestroy cancels any delayed run still pending.
 */
package com.pellera.antivirus.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellera.antivirus.LoadingActivity;
import com.pellera.antivirus.R;

import java.util.ArrayList;
import java.util.List;

public class Splash extends Activity {

    /**
     * Delay in milliseconds before Nextscreen acts, so the splash stays on screen for two seconds.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Request code sent with the permission request; onRequestPermissionsResult does not compare
     * against it.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    ProgressBar progressBar;
    TextView progressStatus;
    TextView askPermissionView;
    TextView retryView;
    ConnectionUtils connectionUtils;
    /**
     * Cleared at the start of each check, so a repeated request never lists the permission twice.
     */
    List<String> pendingPermissions = new ArrayList<>();
    private final Handler handler = new Handler();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressStatus = (TextView) findViewById(R.id.progress_status);
        connectionUtils = new ConnectionUtils();
        // Devices before Android 6.0 grant permissions at install time, so the flow goes straight
        // to Nextscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkAndRequestPermissions();
        else
        Nextscreen();

        // These views are looked up after Nextscreen may already have been called. That works
        // because Nextscreen's work runs only after the delay, once onCreate has finished.
        askPermissionView = (TextView) findViewById(R.id.ask_permission);
        askPermissionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAndRequestPermissions();
            }
        });

        retryView = (TextView) findViewById(R.id.activation_retry);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRetryVisible(View.GONE);
                Nextscreen();
            }
        });
    }

    /**
     * If the permission is already granted, Nextscreen runs directly and true is returned.
     * Otherwise a request is shown, false is returned, and the flow continues in
     * onRequestPermissionsResult.
     */
    private  boolean checkAndRequestPermissions() {
        pendingPermissions.clear();
        int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if(readPhoneState!= PackageManager.PERMISSION_GRANTED){
            pendingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }else {
            Nextscreen();
        }
        if(!pendingPermissions.isEmpty()){
            ActivityCompat.requestPermissions(this, pendingPermissions.toArray(new String[pendingPermissions.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(permissions!=null){
            Log.d("onRequestPermissions",""+permissions.toString());
        }

        // Rechecks the current permission state rather than reading grantResults, so the outcome
        // does not depend on the arrays passed in.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED) {
            askPermissionView.setVisibility(View.GONE);
            Nextscreen();
        }
        else {
            // On denial the ask-permission view is shown, so the user can start the request again.
            askPermissionView.setVisibility(View.VISIBLE);
            setProgressVisibility(View.INVISIBLE);
            setProgressStatus(getString(R.string.justification_text));
        }
    }

    /**
     * The posted run executes on the main thread after the delay. Online, it hands off to AsyncT;
     * offline, it relies only on the saved activation flag.
     */
    public void Nextscreen() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (connectionUtils.isNetworkConnected()){
                    new AsyncT(Splash.this).execute();
                } else {
                    if (SharedPreferenceHelper.getSharedPreferenceBoolean(Splash.this, SharedPreferenceHelper.PREF_ACTIVATED, false)) {
                        LoadingActivity.instantiate(Splash.this);
                    } else {
                        setProgressVisibility(View.INVISIBLE);
                        setRetryVisible(View.VISIBLE);
                        setProgressStatus(getString(R.string.unable_server));
                        Toast.makeText(getApplicationContext(), R.string.turn_on_connectoin, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending run on this handler, so a delayed Nextscreen cannot touch views or
        // start activities after the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void setProgressStatus(String progressString) {
        progressStatus.setText(progressString);
    }

    public void setRetryVisible(int visibility) {
        retryView.setVisibility(visibility);
    }

}
