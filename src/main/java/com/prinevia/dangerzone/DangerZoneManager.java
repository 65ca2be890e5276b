/*
 * Watches Wi-Fi state and scan broadcasts and warns a DangerZoneListener about dangerous networks,
 * checking in one of two ways. While connected and connect mode is on, the current network goes to
 * the server as a CURRENT request, and the first dangerous result fires onDangerousConnection.
 * While disconnected and proximity mode is on, location updates start, and each fix sends a NEAR
 * request. Points from that request that also appear in the cached scan results fire
 * onDangerousProximity. start() must run first to register the receivers, and stop() undoes it;
 * both mode flags live in the "dangerzone_pref" preferences, and isPrimary gates the automatic
 * reactions.
 */
package com.prinevia.dangerzone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener.DZ_REQUEST_TYPE;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DangerZoneManager implements DangerZoneController {
	/**
	 * True only while locationListener is registered with the LocationManager, so that
	 * enableProximity does not register twice and disableProximityService only removes a listener
	 * it has added.
	 */
	private boolean proximityInitialized = false;
	private boolean started = false;
	/**
	 * BSSID handled at the last connected check; it is reset to "" on disconnect so that
	 * reconnecting to the same access point runs the check again.
	 */
	private String lastBssid = "";
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, so the
	 * debounced Wi-Fi check runs on that thread.
	 */
	private final Handler handler = new Handler();
	private DangerZoneListener listener;
	/**
	 * When false, Wi-Fi events and location fixes are ignored; switching back to true through
	 * setIsPrimaryProfile runs processWifiChange at once.
	 */
	private boolean isPrimary = true;
	private Context context;
	private WifiManager wifiManager;
	/**
	 * Holds the latest scan only, keyed by lowercased BSSID; each scan broadcast replaces the
	 * whole map.
	 */
	private Map<String,ScanResult> scanResults = new HashMap<>();
	/**
	 * Only REGION requests are tracked here, so that a new bounds query can cancel the one still
	 * running.
	 */
	private DangerZoneRequestTask currentRequest;

	private final BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wifiManager != null) {
				logMessage("Got ScanResults: " + scanResults.size());
				scanResults.clear();
				List<ScanResult> results = wifiManager.getScanResults();
				for (ScanResult result : results) {
					logMessage("\tResult: " + result.BSSID);
					// Lowercasing the key lets checkLocation find a match, since it also
					// lowercases the server's BSSID before the lookup.
					scanResults.put(result.BSSID.toLowerCase(), result);
				}
			}
		}
	};

	/**
	 * Debounce window for wifi broadcasts: a burst of events within 2 s (2000 ms) collapses into
	 * one processWifiChange call.
	 */
	private final long wifiChangeDelayMs = TimeUnit.SECONDS.toMillis(2);

	/**
	 * Debounces bursts of Wi-Fi events: every event cancels the pending run and posts a new one.
	 * For example, events at 0 s, 1 s and 1.5 s give a single processWifiChange at 3.5 s.
	 */
	private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

		// One shared Runnable instance is needed so that removeCallbacks can find the pending post
		// and drop it.
		private Runnable processRunnable = new Runnable() {
			@Override
			public void run() {
				processWifiChange();
			}
		};

		@Override
		public void onReceive(Context context, Intent intent) {
			logMessage("onReceive: isPrimary=" + isPrimary + " intent=" + intent);
			if (isPrimary) {
				handler.removeCallbacks(processRunnable);
				handler.postDelayed(processRunnable, wifiChangeDelayMs);
			}
		}
	};

	/**
	 * Decides what to do from the current connection state. When connected, location updates are
	 * turned off, and the server is queried only if the BSSID is new. When disconnected, the
	 * remembered BSSID is cleared and proximity mode decides whether location updates run.
	 */
	private void processWifiChange() {
		logMessage("processWifiChange()");
		if (isConnected()) { // connected
			// Connect case.
			if (getRequestConnectMode()) {
				String bssid = getCurrentBssid();
				// Repeated events for the same access point send no new request; only a change of
				// BSSID does.
				if (!TextUtils.equals(bssid, lastBssid)) {
					logMessage("BSSID changed. check current network DZ matches.");
					checkCurrentNetwork();
				}
				else {
					logMessage("BSSID did not change on this network event. Bypassing search.");
				}
				// The BSSID is remembered only while connect mode is on; with the mode off,
				// lastBssid keeps its older value.
				lastBssid = bssid;
			}
			// Location updates stop on every connected event, whatever the proximity setting.
			disableProximityService();
		}
		else { // disconnected
			lastBssid = "";
			// Disconnect case.
			if (getRequestProximityMode()) {
				enableProximity();
			}
			else {
				disableProximityService();
			}
		}
	}

	/**
	 * Read on every request, defaulting to "paranoid", so a changed filter mode takes effect from
	 * the next request.
	 */
	private DangerZoneFilterMode getFilterMode() {
		final String filterModeKey = "filter_mode";

		SharedPreferences appPrefs = context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
		String filterModeString = appPrefs.getString(filterModeKey, "paranoid");

		logMessage("getRequestFilterMode(): " + filterModeString);

		return DangerZoneFilterMode.fromString(filterModeString);
	}

	private static void logMessage(String message) {
		ZLog.i("DangerZoneManager: " + message);
	}

	/**
	 * Acts on a fix only while disconnected and primary; otherwise the fix is just logged.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			logMessage("onLocationChanged: " + location);
			boolean isConnected = isConnected();
			logMessage("\tisPrimary=" + isPrimary);
			logMessage("\tisConnected=" + isConnected);
			if (!isConnected && isPrimary) {
				checkLocation(location);
			}
			else {
				logMessage("\tIgnoring the location changed event.");
			}
		}

		@Override
		public void onStatusChanged  (String provider, int status, Bundle extras) {
			logMessage("onStatusChanged: " +provider);
		}

		@Override public void onProviderEnabled  (String provider) {
			logMessage("onProviderEnabled: " +provider);
		}

		@Override public void onProviderDisabled (String provider) {
			logMessage("onProviderDisabled: " +provider);
		}
	};

	public DangerZoneManager(Context context) {
		logMessage("DangerZoneManager()");
		// wifiManager comes from the given context and may be null; the scan receiver and
		// checkCurrentNetwork test for that before using it.
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Sends the current connection as a CURRENT request; the WifiInfo is copied into a final local
	 * so the callback can pass it to the listener.
	 */
	private void checkCurrentNetwork() {
		WifiInfo wifiInfo;
		if (wifiManager != null) {
			wifiInfo = wifiManager.getConnectionInfo();
		}
		else {
			wifiInfo = null;
		}
		if (wifiInfo != null) {
			final WifiInfo info = wifiInfo;
			checkWiFi(wifiInfo, new DangerZoneRequestListener() {
				@Override
				public void onRequestComplete(DZ_REQUEST_TYPE requestType, List<DangerZonePoint> results) {
					logMessage("onRequestComplete: " + results.size());
					// The loop stops at the first dangerous point, so each check gives the
					// listener at most one onDangerousConnection call.
					for (DangerZonePoint result: results) {
						if (result.isDangerous()) {
							ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG, "DangerZone connection warning: " + result.getSsid());
							if (listener != null) {
								listener.onDangerousConnection(info);
							}
							break; // done.
						}
					}
				}

				@Override
				public void onRequestError(DZ_REQUEST_TYPE requestType) {
					logMessage("onRequestError:");
				}
			});
		}
	}

	/**
	 * Removes location updates only if they were registered. The flag is cleared in every case,
	 * including a missing service or a SecurityException.
	 */
	@SuppressWarnings({"MissingPermission"})
	private void disableProximityService() {
		logMessage("disableProximityService()");
		logMessage("\tproximityInitialized=" + proximityInitialized);
		if (proximityInitialized) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				logMessage("\tNo location service.");
			}
			else {
				try {
					locationManager.removeUpdates(locationListener);
				}
				catch (SecurityException e) {
					logMessage("\tException:" + e);
				}
			}
		}
		proximityInitialized = false;
	}

	@SuppressWarnings({"MissingPermission"})
	private void enableProximity() {
		logMessage("enableProximity()");
		logMessage("\tproximityInitialized=" + proximityInitialized);
		logMessage("\tgetRequestProximityMode=" + getRequestProximityMode());
		if (getRequestProximityMode() && !proximityInitialized) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				logMessage("\tNo location service.");
			}
			else {
				try {
					final Criteria criteria = new Criteria();
					// An empty Criteria with enabledOnly=false asks for the best provider whether
					// or not it is enabled.
					final String provider = locationManager.getBestProvider(criteria, false);
					logMessage("\tprovider:" + provider);

					final long locationCheckTime = TimeUnit.MINUTES.toMillis(10); // 10 mins.
					final float minDistanceMeters = 500; // NOTE: During device movement, this provides the minimum distance before a new update occurs.
					// With a null Looper, callbacks arrive on the calling thread's looper, at most
					// every 600,000 ms (10 min) or after 500 m of movement.
					locationManager.requestLocationUpdates(provider, locationCheckTime, minDistanceMeters, locationListener, null);
					proximityInitialized = true;
				}
				catch (SecurityException e) {
					logMessage("\tException:" + e);
					Toast.makeText(context, "Location Exception: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private String getCurrentBssid() {
		WifiInfo wifiInfo;
		// Uses the application context's WifiManager rather than the wifiManager field.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiInfo = wifiManager.getConnectionInfo();
		}
		else {
			wifiInfo = null;
		}
		logMessage("getCurrentSSBID(): wifiInfo=" + wifiInfo);
		if (wifiInfo == null) {
			// "" means no connection info; isConnected treats it as disconnected.
			return "";
		}
		return wifiInfo.getBSSID();
	}

	/**
	 * An empty BSSID or the all-zero BSSID counts as disconnected; any other value counts as
	 * connected.
	 */
	private boolean isConnected() {
		String bssid = getCurrentBssid();
		logMessage("isConnected(): bssid=" + bssid);
		if (TextUtils.isEmpty(bssid)) {
			return false;
		}
		return !TextUtils.equals(bssid, "00:00:00:00:00:00");
	}

//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void checkLocation(final Location location) {
		logMessage("checkLocation(): location=" + location);
		// Keeps only server points whose BSSID is in the latest scan. For example, if 3 points
		// come back and 1 of them was seen in the last scan, a list of 1 ScanResult goes to
		// onDangerousProximity; with no match the listener is not called.
		DangerZoneRequestListener requestListener = new DangerZoneRequestListener() {
			@Override
			public void onRequestComplete(DZ_REQUEST_TYPE requestType, List<DangerZonePoint> results) {
				logMessage("onRequestComplete: " + results.size());
				List<ScanResult> scanResultList = new ArrayList<>();
				for (DangerZonePoint point : results) {
					ScanResult scanResult = getScanResult(point.getBssid().toLowerCase());
					if (scanResult != null) {
						scanResultList.add(scanResult);
					}
				}
				if (scanResultList.size() > 0) {
					ZipsStatistics.logEvent(ZipsStatistics.BuildType.DEBUG, "DangerZone nearby warning: " + scanResultList.size() + " results.");
					if (listener != null) {
						listener.onDangerousProximity(location, scanResultList);
					}
				}
			}

			@Override
			public void onRequestError(DZ_REQUEST_TYPE requestType) {
				logMessage("onRequestError: ");
			}
		};

		// NEAR tasks are not kept in currentRequest, so several can run at once.
		DangerZoneRequestTask task = new DangerZoneRequestTask(DZ_REQUEST_TYPE.NEAR, getFilterMode(), requestListener);
		task.setNearPoint(location.getLatitude(), location.getLongitude());
		task.execute();
	}

	@Override
	public void checkWiFi(WifiInfo wifiInfo, DangerZoneRequestListener requestListener) {
		logMessage("checkWiFi(): " + wifiInfo);
		// Returns without any callback, so requestListener hears nothing when the SSID or BSSID is
		// missing.
		if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID()) || TextUtils.isEmpty(wifiInfo.getBSSID())) {
			return;
		}
		DangerZoneRequestTask task = new DangerZoneRequestTask(DZ_REQUEST_TYPE.CURRENT, getFilterMode(), requestListener);
		// The BSSID is sent uppercase, while the scan cache uses lowercase keys.
		task.setCurrentNetwork(wifiInfo.getSSID(), wifiInfo.getBSSID().toUpperCase());
		task.execute();
	}

	@Override
	public boolean getIsPrimaryProfile() {
		return isPrimary;
	}

	@Override
	public void getPointsByBounds(DangerZoneLocation start, DangerZoneLocation end, DangerZoneRequestListener requestListener) {
		// Synchronized so that concurrent callers swap currentRequest one at a time. A cancelled
		// task reports onCancelled instead of onPostExecute, so only the newest region request
		// reaches its listener.
		synchronized (this){
			if (currentRequest != null && currentRequest.getStatus() != AsyncTask.Status.FINISHED) {
				logMessage("\tcancelling previous request.");
				currentRequest.cancel(true);
			}
			currentRequest = new DangerZoneRequestTask(DZ_REQUEST_TYPE.REGION, getFilterMode(), requestListener);
			currentRequest.setRegionBounds(start, end);
			currentRequest.execute();
		}
	}

	@Override
	public boolean getRequestConnectMode() {
		SharedPreferences appPrefs = context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
		// Connect mode defaults to on when it was never set.
		return appPrefs.getBoolean("check_on_connect_mode", true);
	}

	@Override
	public boolean getRequestProximityMode() {
		SharedPreferences appPrefs = context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
		// Proximity mode defaults to off when it was never set.
		return appPrefs.getBoolean("proximity_mode", false);
	}

	@Override
	public ScanResult getScanResult(String bssid) {
		logMessage("getScanResults: " + bssid);
		logMessage("\tscan count: " + scanResults.size());
		ScanResult scanResult = scanResults.get(bssid);
		logMessage("\tresult: " + scanResult);
		return scanResult;
	}

	@Override
	public void setIsPrimaryProfile(boolean isPrimary) {
		logMessage("setIsPrimaryProfile(" + isPrimary + ")");
		// The check runs only on a false-to-true change. It runs before the field is updated, but
		// location fixes it enables are filtered later against the new value.
		if (!this.isPrimary && isPrimary) {
			logMessage("\tisPrimary toggled from false to true.. Running a check.");
			processWifiChange();
		}
		this.isPrimary = isPrimary;
	}

	@Override
	public void setListener(DangerZoneListener listener) {
		this.listener = listener;
	}

	@Override
	public void setRequestConnectMode(boolean request) {
		logMessage("setRequestConnectMode(): " + request);
		SharedPreferences appPrefs = context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
		// The old value is read before writing, so the immediate check runs only when the mode
		// turns from off to on.
		boolean current = appPrefs.getBoolean("check_on_connect_mode", true);
		appPrefs.edit()
				.putBoolean("check_on_connect_mode", request).apply();
		if (request && !current) {
			checkCurrentNetwork();
		}
	}

	@Override
	public void setRequestProximityMode(boolean request) {
		logMessage("setRequestProximityMode(): " + request);
		SharedPreferences appPrefs = context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
		appPrefs.edit()
				.putBoolean("proximity_mode", request)
				.apply();

		// apply() updates the in-memory preferences at once, so enableProximity's own re-read of
		// proximity mode sees the new value.
		if (request) {
			if (!isConnected()) {
				enableProximity();
			}
		}
		else {
			disableProximityService();
		}
	}

	@Override
	public void start() {
		logMessage("start()");
		if (!started) {
			started = true;
			// Monitor any change to wifi connectivity.
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			context.registerReceiver(wifiStateReceiver, filter);

			IntentFilter scanResultsFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			context.registerReceiver(scanResultReceiver, scanResultsFilter);
			wifiManager.startScan();

			// Checks to perform during app init.
			if (getRequestConnectMode() && isConnected()) {
				logMessage("\tChecking current network as part of initialization");
				checkCurrentNetwork();
			}
			else {
				logMessage("\tBypassing current network check.");
			}
			// The else branch makes sure location updates are off when connected or when proximity
			// mode is off.
			if (getRequestProximityMode() && !isConnected()) {
				logMessage("\tEnabling proximity check from init.");
				enableProximity();
			}
			else {
				logMessage("\tDisabling proximity check from init.");
				disableProximityService();
			}
		}
	}

	@Override
	public void stop() {
		logMessage("stop()");
		if (started) {
			// Drops a debounced wifi check still pending, so it can't register location updates
			// after the stop.
			handler.removeCallbacksAndMessages(null);
			// Location updates are removed before the receivers, and the scan cache is emptied so
			// that a later start() does not match against old scans.
			disableProximityService();
			try {
				context.unregisterReceiver(scanResultReceiver);
				context.unregisterReceiver(wifiStateReceiver);
			}
			catch (Exception e) {
			}
			scanResults.clear();
		}
		// Cleared outside the guard, so a repeated stop() is harmless.
		started = false;
	}
}
