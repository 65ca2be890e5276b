package com.prinevia.zdetection.api.v1.remote;

/** Detection state listener of a remote client. */
interface DetectionStateCallbackRemote {
}
