package com.prinevia.zdetection.api.v1.remote;

/** A threat for a remote client: its provider uri and its data as JSON. */
interface ThreatCallbackRemote {
    void onThreat(String threatUri, String threatData);
}
