package com.prinevia.zdetection.service;

import android.os.Binder;

/**
 * Local binder that ZcloudRunnerService.onBind returns; it hands the bound service to its caller.
 */
public class ZcloudServiceBinder extends Binder {
    private final ZcloudRunnerService service;

    public ZcloudServiceBinder(ZcloudRunnerService service) {
        this.service = service;
    }

    public ZcloudRunnerService getService() {
        return service;
    }
}
