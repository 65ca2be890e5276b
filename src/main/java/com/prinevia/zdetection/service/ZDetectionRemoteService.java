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

    private RemoteCallbackList<ThreatCallbackRemote> threatCallbacks;
    private RemoteCallbackList<DetectionStateCallbackRemote> stateCallbacks;
    // the local callbacks of each remote callback, one for each detection call, so all stop with it
    private final Map<IBinder, List<ThreatCallback>> localThreatCallbacks = new HashMap<>();


    final Context serviceContext = this;

    @Override
    public IBinder onBind(Intent intent) {
        ZLog.i("ZDetectionRemote has been bound");
        return binder;
    }

    private final ZDetectionRemote.Stub binder = new ZDetectionRemote.Stub() {

        ThreatCallback createThreatCallback(final ThreatCallbackRemote remote) {
            return new ThreatCallback() {
                @Override
                public void onThreat(Uri threatType, Threat threat) {

                    String threatTypeUri = threatType.toString();
                    String threatData = null;

                    JSONObject json;

                    com.prinevia.zdetection.db.model.Threat m = (com.prinevia.zdetection.db.model.Threat) threat;
                    try {
                        json = new JSONObject(m.getThreatForensicJSON());
                        json.put("ThreatId", m.getThreatId());
                        json.put("ThreatInternalID", m.getThreatInternalID());
                        json.put("ThreatUUID", (Object) m.getThreatUUID());
                        json.put("AttackTime", m.getAttackTime());
                        json.put("HumanThreatName", (Object) m.getHumanThreatName());
                        json.put("HumanThreatType", (Object) m.getHumanThreatType());
                        json.put("Severity", (Object) m.getSeverity());
                        json.put("HumanThreatSummary", m.getHumanThreatSummary());
                        json.put("SSID", (Object) m.getSSID());
                        json.put("MalwareName", (Object) m.getMalwareName());

                    } catch (JSONException e) {
                        ZLog.errorException("JSON Error when sending threat through aidl", e);
                        return;
                    }

                    threatData = json.toString();

                    ZLog.i("Threat received for AIDL callback");
                    // Inform the remote callback that asked for this detection, if still registered.
                    synchronized (ZDetectionRemoteService.class) {
                        final int num = threatCallbacks.beginBroadcast();
                        for (int i = num; i > 0; i--) {

                            final int callbackIdx = i - 1;
                            try {

                                ThreatCallbackRemote callback = threatCallbacks.getBroadcastItem(callbackIdx);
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
                        threatCallbacks.finishBroadcast();
                    }

                }
            };
        }

        void registerThreatCallback(ThreatCallbackRemote incomingCallback, ThreatCallback c) {
            synchronized (localThreatCallbacks) {
                if (!localThreatCallbacks.containsKey(incomingCallback.asBinder())) {
                    localThreatCallbacks.put(incomingCallback.asBinder(), new ArrayList<ThreatCallback>());
                }
                localThreatCallbacks.get(incomingCallback.asBinder()).add(c);
                threatCallbacks.register(incomingCallback, c);
            }
        }

        @Override
        public void detectDeviceCompromised(ThreatCallbackRemote incomingCallback) {


            ZLog.i("AIDL call to detectDeviceCompromised", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            ThreatCallback c = createThreatCallback(incomingCallback);

            registerThreatCallback(incomingCallback, c);

            ZDetection.detectDeviceCompromised(serviceContext, c);
        }

        @Override
        public void detectMaliciousApp(ThreatCallbackRemote incomingCallback) {

            ZLog.i("AIDL call to detectMaliciousApp", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            ThreatCallback c = createThreatCallback(incomingCallback);
            registerThreatCallback(incomingCallback, c);
            ZDetection.detectMaliciousApp(serviceContext, c);
        }

        @Override
        public void detectRogueNetwork(ThreatCallbackRemote incomingCallback) {

            ZLog.i("AIDL call to detectRogueNetwork", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            ThreatCallback c = createThreatCallback(incomingCallback);
            registerThreatCallback(incomingCallback, c);
            ZDetection.detectRogueNetwork(serviceContext, c);
        }

        @Override
        public void detectRogueSSLCert(ThreatCallbackRemote incomingCallback) {

            ZLog.i("AIDL call to detectRogueSSLCert", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            ThreatCallback c = createThreatCallback(incomingCallback);
            registerThreatCallback(incomingCallback, c);
            ZDetection.detectRogueSSLCert(serviceContext, c);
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
            MalwareScanCallback c = new MalwareScanCallback() {

                @Override
                public void onMaliciousApp(MaliciousAppInfo appInfo) {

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
                        incomingCallback.onScanError(e.toString());
                    } catch (RemoteException ex) {
                        ZLog.infoException("AIDL error in sending back scan results", ex);
                    }

                }

                @Override
                public void onScanProgress(int i) {


                    try {
                        incomingCallback.onScanProgress(i);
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


            ZDetection.startMalwareScan(serviceContext, c);
        }

        @Override
        public void stopDetecting(ThreatCallbackRemote incomingCallback) {

            ZLog.i("AIDL call to stopDetection", "callback", incomingCallback);

            //fail fast if we dont have the access
            SecurityHelper.INSTANCE.checkAccessAllowed(serviceContext);

            threatCallbacks.unregister(incomingCallback);
            stopThreatCallbacks(incomingCallback);

        }
    };


    @Override
    public void onCreate() {

        super.onCreate();

        //create the callback list and define the action to take on death
        threatCallbacks = new RemoteCallbackList<ThreatCallbackRemote>() {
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
                ZDetectionInternal.removeDetectionStateCallback((DetectionStateCallback) cookie);
            }
        };
    }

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

        threatCallbacks.kill();

        //kill all callbacks
        stateCallbacks.kill();

    }


}
