package com.prinevia.zdetection.api.v1.remote;

import com.prinevia.zdetection.api.v1.remote.ThreatCallbackRemote;
import com.prinevia.zdetection.api.v1.remote.MalwareScanCallbackRemote;

/** The detection calls that ZDetectionRemoteService offers to other apps. */
interface ZDetectionRemote {
    void detectDeviceCompromised(ThreatCallbackRemote callback);
    void detectMaliciousApp(ThreatCallbackRemote callback);
    void detectRogueNetwork(ThreatCallbackRemote callback);
    void detectRogueSSLCert(ThreatCallbackRemote callback);
    boolean isDebugged();
    boolean isRootedOrJailbroken();
    void runSslChecks();
    void startMalwareScan(MalwareScanCallbackRemote callback);
    void stopDetecting(ThreatCallbackRemote callback);
}
