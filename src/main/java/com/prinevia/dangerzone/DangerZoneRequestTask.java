/*
 * Runs one danger-zone query against the server in the background and reports it to a
 * DangerZoneRequestListener. The constructor resolves the base URL, then the caller sets the
 * inputs for its type (setNearPoint, setRegionBounds or setCurrentNetwork) before execute(). The
 * background step builds the URL, sends an authorised GET, parses the JSON array into
 * DangerZoneWifiPoint objects and keeps the dangerous ones. onPostExecute then calls
 * onRequestComplete or onRequestError on the main thread. A cancelled task calls neither.
 */
package com.prinevia.dangerzone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener.DZ_REQUEST_TYPE;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.UpdateCloudUrls;
import com.prinevia.zdetection.utils.ZLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DangerZoneRequestTask extends AsyncTask<Void, Void, Void> {
    private DZ_REQUEST_TYPE requestType;
    private String baseUrl;
    /**
     * Filled during the background step and read in onPostExecute; it holds only points for which
     * isDangerous() is true.
     */
    private List<DangerZonePoint> points = new ArrayList<>();
    /**
     * Set by any exception in runRequest, which turns the callback into onRequestError.
     */
    private boolean failed = false;
    private DangerZoneRequestListener listener;
    private String ssid = "";
    private String bssid = "";
    private double nearLatitude;
    private double nearLongitude;
    private DangerZoneLocation regionStart;
    private DangerZoneLocation regionEnd;
    private DangerZoneFilterMode filterMode;

    public DangerZoneRequestTask(DZ_REQUEST_TYPE requestType, DangerZoneFilterMode filterMode, DangerZoneRequestListener listener) {
        this.listener = listener;
        this.filterMode = filterMode;
        this.requestType = requestType;
        // With no dedicated DangerZone URL, one is built from the malware URL, so
        // ".../samples/query" becomes ".../samples/query/" and then ".../danger/zone/". A trailing
        // slash is added to a set URL so path segments can be appended; with neither URL set,
        // baseUrl stays empty and the task is cancelled.
        if (TextUtils.isEmpty(UpdateCloudUrls.dangerZoneUrl)) {
            String malwareBaseUrl = TextUtils.isEmpty(UpdateCloudUrls.malwareUrl) ? "" : UpdateCloudUrls.malwareUrl.endsWith("/") ? UpdateCloudUrls.malwareUrl : UpdateCloudUrls.malwareUrl + "/";
            baseUrl = malwareBaseUrl.replace("samples/query", "danger/zone");
        }
        else {
            baseUrl = UpdateCloudUrls.dangerZoneUrl.endsWith("/") ? UpdateCloudUrls.dangerZoneUrl : UpdateCloudUrls.dangerZoneUrl + "/";
        }
        // Cancelling before execute() still lets doInBackground run, but runRequest returns at
        // once, and AsyncTask then calls onCancelled instead of onPostExecute, so the listener
        // gets no callback.
        if (TextUtils.isEmpty(baseUrl)) {
            logMessage("No url yet..");
            this.cancel(true);
        }
    }

    /**
     * Builds the query from baseUrl and the fields set for this type. For CURRENT with BSSID
     * AA:BB:CC:DD:EE:FF it gives baseUrl + "current/?bssid=AA:BB:CC:DD:EE:FF&mode=" + filterMode.
     * REGION needs setRegionBounds first; otherwise the NullPointerException is caught in
     * runRequest and reported as an error.
     */
    private String buildUrl(DZ_REQUEST_TYPE type) {
        if (type == DZ_REQUEST_TYPE.REGION) {
            return baseUrl + "grid/?" + "lat1=" + regionStart.getLatitude() + "&lon1=" + regionStart.getLongitude() + "&lat2=" + regionEnd.getLatitude() + "&lon2=" + regionEnd.getLongitude()
                    + "&mode=" + filterMode.toString();
        }
        else if (type == DZ_REQUEST_TYPE.CURRENT) {
            return baseUrl + "current/?" + "bssid=" + bssid
                    + "&mode=" + filterMode.toString();
        }
        else if (type == DZ_REQUEST_TYPE.NEAR) {
            return baseUrl + "near/?" + "lat1=" + nearLatitude + "&lon1=" + nearLongitude
                    + "&mode=" + filterMode.toString();
        }
        else {
            // Any other request type falls back to the raw malware URL.
            return UpdateCloudUrls.malwareUrl;
        }
    }

    /**
     * The read helpers return a default when jobj.has(key) is false or the read throws JSONException: ""
     * for strings, false for booleans, 0.0 for doubles, -1 for ints.
     */
    private String readString(String key, JSONObject jobj) {
        String value = "";
        try {
            if (jobj.has(key)) {
                value = jobj.getString(key);
            }
        }
        catch (JSONException je) {
            logMessage("\tException: " + je);
        }
        return value;
    }

    private static void logMessage(String message) {
        ZLog.i("DangerZoneRequest: " + message);
    }

    private boolean readBoolean(String key, JSONObject jobj) {
        boolean value = false;
        try {
            if (jobj.has(key)) {
                value = jobj.getBoolean(key);
            }
        }
        catch (JSONException je) {
            logMessage("\tException: " + je);
        }
        return value;
    }

    private double readDouble(String key, JSONObject jobj) {
        double value = 0.00000;
         try {
            if (jobj.has(key)) {
                value = jobj.getDouble(key);
            }
        }
        catch (JSONException je) {
            logMessage("\tException: " + je);
        }
        return value;
    }

    private int readInt(String key, JSONObject jobj) {
        int value = -1;
        try {
            if (jobj.has(key)) {
                value = jobj.getInt(key);
            }
        }
        catch (JSONException je) {
            logMessage("\tException: " + je);
        }
        return value;
    }

    /**
     * Body of doInBackground, kept separate from the AsyncTask override. It reads the auth token
     * from the "zcloud" preferences, runs the request, and records the outcome in points and
     * failed for deliverResult.
     */
    protected Void runRequest(Void... params) {
        logMessage("\tDangerZoneRequest:doInBackground()");
        // Covers tasks cancelled in the constructor or by getPointsByBounds before the work began.
        if (isCancelled()) {
            return null;
        }
        SharedPreferences appPrefs = ZDetectionInternal.getAppContext().getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        String token = appPrefs.getString("AUTH_TOKEN", null);

        HttpURLConnection urlConnection = null;
        try {
            PinnedCertStore certStore = PinnedCertStore.getInstance();
            String urlString = buildUrl(requestType);
            logMessage("\turl:" + urlString);
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Uses the socket factory from PinnedCertStore's context rather than the default one;
            // a plain http:// setting (the local stand-in) has no TLS to configure.
            if (urlConnection instanceof HttpsURLConnection)
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(certStore.getContext().getSocketFactory());
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Authorization", "Token " + token);

            urlConnection.connect();

            // Any status other than 200 throws and ends in the catch below, setting failed.
            if (urlConnection.getResponseCode() != 200) {
                throw new Exception("Invalid server response code - " + urlConnection.getResponseCode());
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String inputLine;
            // readLine drops line breaks, which does not matter for the JSON parse that follows.
            while ( (inputLine = in.readLine()) != null ) {
                sb.append(inputLine);
            }

            in.close();

            // The list is cleared before parsing, so it holds only points from this response.
            points.clear();

            String response = sb.toString();
            logMessage("\tResponse: " + response);
            JSONArray jsonResponse = new JSONArray(response);
            for ( int i = 0; i < jsonResponse.length(); i++ ) {
                JSONObject jobj = jsonResponse.getJSONObject(i);
                // Coordinates are stored as text through Double.toString; a missing field becomes
                // "0.0", which getLat and getLng parse back to 0.0.
                DangerZoneWifiPoint point = new DangerZoneWifiPoint(readString("ssid", jobj), readString("bssid", jobj), readString("capabilities", jobj), readString("id", jobj), Double.toString(readDouble("gpsLatitude", jobj)), Double.toString(readDouble("gpsLongitude", jobj)), readBoolean("isOpen", jobj));
                // CURRENT takes the flag from "status", and NEAR flags every point, so all NEAR
                // results pass the filter. REGION points stay unflagged and are kept only if their
                // group details add elevated or critical counts.
                if (requestType == DZ_REQUEST_TYPE.CURRENT) {
                    point.setFlagged(readBoolean("status", jobj));
                }
                else if (requestType == DZ_REQUEST_TYPE.NEAR) {
                    point.setFlagged(true);
                }

                if (jobj.has("groupDetails")) {
                    // Errors in groupDetails are caught per point, so details read before the
                    // error still count and parsing moves on to the next point.
                    try {
                        JSONArray groupDetails = jobj.getJSONArray("groupDetails");
                        for ( int j = 0; j < groupDetails.length(); j++ ) {
                            JSONObject detail = groupDetails.getJSONObject(j);
                            point.addGroupDetail(readInt("count", detail), readString("time", detail), readString("threat", detail), readInt("threatId", detail));
                        }
                    }
                    catch (Exception e) {
                        logMessage("\tException: " + e);
                    }
                }
                if (point.isDangerous()) {
                    points.add(point);
                }
            }
        }  catch (Exception e) {
            logMessage("Exception: " + e);
            failed = true;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    public void setNearPoint(double latitude, double longitude) {
        nearLatitude = latitude;
        nearLongitude = longitude;
    }

    public void setRegionBounds(DangerZoneLocation start, DangerZoneLocation end) {
        regionStart = start;
        regionEnd = end;
    }


    public void setCurrentNetwork(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    /**
     * Runs on the main thread through onPostExecute; the listener passed to the constructor must
     * be non-null.
     */
    protected void deliverResult(Void result) {
        logMessage("onPostExecute: type=" + requestType);
        if (failed) {
            listener.onRequestError(requestType);
        } else {
            listener.onRequestComplete(requestType, points);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runRequest(params);
    }

    @Override
    protected void onCancelled() {
        logMessage("onCancelled");
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }
}
