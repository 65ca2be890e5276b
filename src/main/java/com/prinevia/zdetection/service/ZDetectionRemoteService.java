/*
 * A bound service that exposes detection calls to other apps over AIDL. Each detect call checks
 * access, wraps the remote ThreatCallbackRemote in a local ThreatCallback, and records that pair
 * both in a RemoteCallbackList and in a map keyed by the remote binder. When a threat arrives, the
 * local callback serializes it to JSON and broadcasts it only to its own remote. stopDetecting, or
 * the remote process dying, removes the binder's map entry and stops detection for every local
 * callback under it. The callback lists are created in onCreate and killed in onDestroy, so the
 * binder must not be used outside that lifetime.
 */
package com.prinevia.zdetection.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.remote.DetectionStateCallbackRemote;
import com.prinevia.zdetection.api.v1.remote.MalwareScanCallbackRemote;
import com.prinevia.zdetection.api.v1.remote.ThreatCallbackRemote;
import com.prinevia.zdetection.api.v1.remote.ZDetectionRemote;
import com.prinevia.zdetection.apisecurity.SecurityHelper;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service that exposes detection calls to other applications over AIDL.
 *
 */
public class ZDetectionRemoteService extends Service {

    /**
     * Created in onCreate, so it is null until then. Its death handler stops the local callbacks
     * of the dead remote.
     */
    private RemoteCallbackList<ThreatCallbackRemote> threatCallbacks;
    /**
     * Created and killed here, but no method of the shown binder registers into it.
     */
    private RemoteCallbackList<DetectionStateCallbackRemote> stateCallbacks;
    // the local callbacks of each remote callback, one for each detection call, so all stop with it
    private final Map<IBinder, List<ThreatCallback>> localThreatCallbacks = new HashMap<>();


    /**
     * Captured so the anonymous binder and callbacks can pass the service as a Context.
     */
    final Context serviceContext = this;

    @Override
    public IBinder onBind(Intent intent) {
        ZLog.i("ZDetectionRemote has been bound");
        return binder;
    }

    /**
     * Every method but isDebugged checks access first. The check is expected to throw when access
     * is denied, which stops the call before any callback is registered or detection starts.
     */
    private final ZDetectionRemote.Stub binder = new ZDetectionRemote.Stub() {

        // Each call makes a new local callback bound to one remote, so several detect calls from
        // the same app get separate local callbacks.
        ThreatCallback createThreatCallback(final ThreatCallbackRemote remote) {
            return new ThreatCallback() {
                @Override
                public void onThreat(Uri threatType, Threat threat) {

                    String threatTypeUri = threatType.toString();
                    String threatData = null;

                    JSONObject json;

                    // Casts to the database model to reach the forensic JSON and identifier fields
                    // that the API Threat does not expose.
                    com.prinevia.zdetection.db.model.Threat dbThreat = (com.prinevia.zdetection.db.model.Threat) threat;
                    try {
                        json = new JSONObject(dbThreat.getThreatForensicJSON());
                        // The identity and summary fields are added on top of the stored forensic
                        // JSON, replacing any keys with the same names.
                        json.put("ThreatId", dbThreat.getThreatId());
                        json.put("ThreatInternalID", dbThreat.getThreatInternalID());
                        json.put("ThreatUUID", dbThreat.getThreatUUID());
                        json.put("AttackTime", dbThreat.getAttackTime());
                        json.put("HumanThreatName", dbThreat.getHumanThreatName());
                        json.put("HumanThreatType", dbThreat.getHumanThreatType());
                        json.put("Severity", dbThreat.getSeverity());
                        json.put("HumanThreatSummary", dbThreat.getHumanThreatSummary());
                        json.put("SSID", dbThreat.getSSID());
                        json.put("MalwareName", dbThreat.getMalwareName());

                    } catch (JSONException e) {
                        ZLog.errorException("JSON Error when sending threat through aidl", e);
                        // On a JSON error the threat is dropped and no remote is told.
                        return;
                    }

                    threatData = json.toString();

                    ZLog.i("Threat received for AIDL callback");
                    // Inform the remote callback that asked for this detection, if still registered.
                    synchronized (ZDetectionRemoteService.class) {
                        // Synchronizes on the class because beginBroadcast cannot be nested on one
                        // list, and threats from several local callbacks can arrive at once.
                        final int num = threatCallbacks.beginBroadcast();
                        // Walks the items from the last index down to 0, for example num=3 visits
                        // 2, 1, 0.
                        for (int i = num; i > 0; i--) {

                            final int callbackIdx = i - 1;
                            try {

                                ThreatCallbackRemote callback = threatCallbacks.getBroadcastItem(callbackIdx);
                                // Binder identity picks out only the remote that made this
                                // detection request. Other registered remotes are skipped.
                                if (callback.asBinder() != remote.asBinder()) {
                                    continue;
                                }
                                ZLog.i("Sending threat to AIDL callback", "uri", threatTypeUri, "callback", callback);
                                //send info back
                                callback.onThreat(threatTypeUri, threatData);
                            } catch (Exception ex) {
                                //only log the failure and continue with the next callback
                                ZLog.i("Error sending response to AIDL callback", "ex", ex);
                            }
                        }
                        // Must pair with beginBroadcast even after exceptions; those are caught
                        // per item, so this line is always reached.
                        threatCallbacks.finishBroadcast();
                    }

                }
            };
        }

        // Entries are keyed by binder, so repeated calls from one remote add to the same list, and
        // one stop clears them all.
        void registerThreatCallback(ThreatCallbackRemote incomingCallback, ThreatCallback localCallback) {
            synchronized (localThreatCallbacks) {
                if (!localThreatCallbacks.containsKey(incomingCallback.asBinder())) {
                    localThreatCallbacks.put(incomingCallback.asBinder(), new ArrayList<ThreatCallback>());
                }
                localThreatCallbacks.get(incomingCallback.asBinder()).add(localCallback);
                // The local callback is passed as the cookie, which the death handler logs.
                threatCallbacks.register(incomingCallback, localCallback);
            }
        }

        @Override
        public void detectDeviceCompromised(ThreatCallbackRemote incomingCallback) {


            ZLog.i("AIDL call to detectDeviceCompromised", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            ThreatCallback localCallback = createThreatCallback(incomingCallback);

            registerThreatCallback(incomingCallback, localCallback);

            // Registration happens before detection starts, so a threat reported right away can
            // still find its remote in the list.
            ZDetection.detectDeviceCompromised(serviceContext, localCallback);
        }

        @Override
        public void detectMaliciousApp(ThreatCallbackRemote incomingCallback) {

            ZLog.i("AIDL call to detectMaliciousApp", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            ThreatCallback localCallback = createThreatCallback(incomingCallback);
            registerThreatCallback(incomingCallback, localCallback);
            ZDetection.detectMaliciousApp(serviceContext, localCallback);
        }

        @Override
        public void detectRogueNetwork(ThreatCallbackRemote incomingCallback) {

            ZLog.i("AIDL call to detectRogueNetwork", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            ThreatCallback localCallback = createThreatCallback(incomingCallback);
            registerThreatCallback(incomingCallback, localCallback);
            ZDetection.detectRogueNetwork(serviceContext, localCallback);
        }

        @Override
        public void detectRogueSSLCert(ThreatCallbackRemote incomingCallback) {

            ZLog.i("AIDL call to detectRogueSSLCert", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            ThreatCallback localCallback = createThreatCallback(incomingCallback);
            registerThreatCallback(incomingCallback, localCallback);
            ZDetection.detectRogueSSLCert(serviceContext, localCallback);
        }

        @Override
        public boolean isDebugged() {

            return false;


        }

        @Override
        public boolean isRootedOrJailbroken() {

            ZLog.i("AIDL call to isRootedOrJailbroken");

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);


            // Returns the local root check result directly to the caller over the binder.
            return ZDetection.isRootedOrJailbroken(serviceContext);
        }

        @Override
        public void runSslChecks() {

            ZLog.i("AIDL call to runSslChecks");

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            ZDetection.runSslChecks(serviceContext);
        }

        @Override
        public void startMalwareScan(MalwareScanCallbackRemote incomingCallback) {

            ZLog.i("AIDL call to startMalwareScan", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            // forward the scan results to the remote caller
            MalwareScanCallback scanCallback = new MalwareScanCallback() {

                // Each scan callback forwards to the same remote. A RemoteException is only
                // logged, so a dead caller does not stop the scan.
                @Override
                public void onMaliciousApp(MaliciousAppInfo appInfo) {

                    // The remote receives null, not the app details.
                    try {
                        //appInfo is not sent across AIDL
                        incomingCallback.onMaliciousApp(null);
                    } catch (RemoteException e) {
                        ZLog.infoException("AIDL error in sending back scan results", e);

                    }
                }

                @Override
                public void onScanComplete() {

                    try {
                        incomingCallback.onScanComplete();
                    } catch (RemoteException e) {
                        ZLog.infoException("AIDL error in sending back scan results", e);
                    }
                }

                @Override
                public void onScanError(Exception e) {


                    try {
                        // Only the exception text crosses the process boundary.
                        incomingCallback.onScanError(e.toString());
                    } catch (RemoteException ex) {
                        ZLog.infoException("AIDL error in sending back scan results", ex);
                    }

                }

                @Override
                public void onScanProgress(int packagesScannedCount) {


                    try {
                        incomingCallback.onScanProgress(packagesScannedCount);
                    } catch (RemoteException e) {
                        ZLog.infoException("AIDL error in sending back scan results", e);
                    }
                }

                @Override
                public void onScanStart(int numAppsToScan) {


                    try {
                        incomingCallback.onScanProgress(numAppsToScan);
                    } catch (RemoteException e) {
                        ZLog.infoException("AIDL error in sending back scan results", e);
                    }

                }

            };


            // The scan callback is not stored, so stopDetecting does not affect a running scan.
            ZDetection.startMalwareScan(serviceContext, scanCallback);
        }

        @Override
        public void stopDetecting(ThreatCallbackRemote incomingCallback) {

            ZLog.i("AIDL call to stopDetection", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            // Unregistering first stops further broadcasts to this remote, then its detections are
            // stopped.
            threatCallbacks.unregister(incomingCallback);
            stopThreatCallbacks(incomingCallback);

        }
    };


    @Override
    public void onCreate() {

        super.onCreate();

        //create the callback list and define the action to take on death
        threatCallbacks = new RemoteCallbackList<ThreatCallbackRemote>() {
            // Called when the remote's process dies. It clears that remote's local detections, as
            // stopDetecting does.
            @Override
            public void onCallbackDied(ThreatCallbackRemote callback, Object cookie) {

                ZLog.i("Remote Threat Callback has died. Removing local threat callbacks.", "localcallback", cookie);
                stopThreatCallbacks(callback);
            }

        };

        stateCallbacks = new RemoteCallbackList<DetectionStateCallbackRemote>() {

            @Override
            public void onCallbackDied(DetectionStateCallbackRemote callback, Object cookie) {

                ZLog.i("Remote State Callback has died. Removing local state callback.", "localcallback", cookie);
                // The cookie is cast to a DetectionStateCallback, so entries in this list must be
                // registered with one as the cookie.
                ZDetectionInternal.removeDetectionStateCallback((DetectionStateCallback) cookie);
            }
        };
    }

    /**
     * Removing the map entry before stopping means a second call for the same binder finds null
     * and does nothing.
     */
    private void stopThreatCallbacks(ThreatCallbackRemote callback) {
        synchronized (localThreatCallbacks) {
            List<ThreatCallback> local = localThreatCallbacks.remove(callback.asBinder());
            for (int i = 0; local != null && i < local.size(); i++) {
                ZDetectionInternal.stopDetection(local.get(i));
            }
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        ZLog.i("ZDetectionRemote has been destroyed. Killing all callbacks.");

        // kill() unregisters every remaining remote, but it does not stop the local detections in
        // localThreatCallbacks.
        threatCallbacks.kill();

        //kill all callbacks
        stateCallbacks.kill();

    }


}
