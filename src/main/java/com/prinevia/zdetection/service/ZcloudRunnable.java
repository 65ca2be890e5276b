package com.prinevia.zdetection.service;

/**
 * Work handed to ServiceHelper.runOnZcloudService; it runs once the ZcloudRunnerService is bound.
 */
public interface ZcloudRunnable {
    void runOnBind(ZcloudRunnerService service);
}
