/*
 * Asks a remote activation endpoint whether this device is registered, then moves the Splash
 * screen on or shows why it cannot. onPreExecute shows progress. doInBackground posts the device
 * identifiers and stores the HTTP status and the activation field in fields. onPostExecute reads
 * those fields on the main thread to decide. A previously saved activation lets the user continue
 * when the server answers with anything other than 200.
 */
package com.pellera.antivirus.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pellera.antivirus.LoadingActivity;
import com.pellera.antivirus.R;
import com.pellera.antivirus.ZiapApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AsyncT extends AsyncTask<Void,Void,Void> {

    /**
     * The screen whose progress, status and retry views are updated, and which is passed to
     * LoadingActivity on success.
     */
    Splash splash;
    /**
     * Stays 0 if the request throws before a status is read, which sends onPostExecute down the
     * non-200 branch.
     */
    int responseCode;
    String activationResult;
    TelephonyManager telephonyManager;
    String androidId,uniqueId,deviceId;

    AsyncT(Splash splash){
        super();
        this.splash = splash;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        splash.setProgressVisibility(View.VISIBLE);
        splash.setProgressStatus(splash.getString(R.string.activation_validation));

    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    @Override
    protected Void doInBackground(Void... voids) {
        androidId = Settings.Secure.getString(ZiapApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        telephonyManager = (TelephonyManager) ZiapApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telephonyManager.getDeviceId();
        // The two identifiers are joined with no separator; an androidId of abc12 and a deviceId
        // of 35890 give abc1235890.
        uniqueId = androidId+deviceId;

        HttpURLConnection conn = null;
        try {
            // A system property can override the endpoint; otherwise the built-in address is used.
            URL url = new URL(System.getProperty("pellera.activation.url", "http://203.0.113.10:8080/app/appService/checkActivation"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept","application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // Encoded as a form body such as uniqueId=abc1235890&deviceId=35890, which matches the
            // Content-Type set above.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uniqueId",uniqueId).appendQueryParameter("deviceId",deviceId);
            String query = builder.build().getEncodedQuery();
            Log.d("Passing Query",query);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream ());
            wr.writeBytes(query);
            wr.flush();
            wr.close();
            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG" , conn.getResponseMessage());
            responseCode = conn.getResponseCode();
            BufferedReader in=new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            String result = sb.toString();
            // The body must be a JSON object with a string field named activation; invalid JSON or
            // a missing field throws and is only printed.
            JSONObject object = new JSONObject(result);
            activationResult  = object.getString("activation");
            Log.d("SERVER MESSAGE",activationResult);
            conn.disconnect();
        }  catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(responseCode == 200) {
            // Only the exact string true activates; any other value clears the saved flag and
            // shows the not-registered message.
            if (activationResult.equals("true")) {
                SharedPreferenceHelper.setSharedPreferenceBoolean(ZiapApplication.getAppContext(), SharedPreferenceHelper.PREF_ACTIVATED, true);
                LoadingActivity.instantiate(splash);
            } else {
                SharedPreferenceHelper.setSharedPreferenceBoolean(ZiapApplication.getAppContext(), SharedPreferenceHelper.PREF_ACTIVATED, false);
                splash.setProgressVisibility(View.INVISIBLE);
                splash.setProgressStatus(splash.getString(R.string.not_registered));
                Toast.makeText(ZiapApplication.getAppContext(), R.string.not_registered, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Any non-200 outcome, including a request that failed, falls back to the activation
            // saved by an earlier successful check.
            if (SharedPreferenceHelper.getSharedPreferenceBoolean(splash, SharedPreferenceHelper.PREF_ACTIVATED, false)) {
                LoadingActivity.instantiate(splash);
            }
            else {
                splash.setProgressVisibility(View.INVISIBLE);
                splash.setProgressStatus(splash.getString(R.string.unable_server_deactivated));
                splash.setRetryVisible(View.VISIBLE);
                Toast.makeText(ZiapApplication.getAppContext(), R.string.unable_server, Toast.LENGTH_LONG).show();
            }
        }
    }
}
