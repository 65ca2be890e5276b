package com.prinevia.zdetection.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prinevia.zdetection.utils.ZLog;

public class ServiceHelper {

    /**
     * Binds ZcloudRunnerService (creating it if needed), runs the runnable on the main thread once
     * bound, then unbinds. The service keeps running when it was also started.
     */
    public static void runOnZcloudService(Context context, final ZcloudRunnable runnable) {
        final Context appContext = context.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    runnable.runOnBind(((ZcloudServiceBinder) binder).getService());
                } finally {
                    appContext.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!appContext.bindService(new Intent(appContext, ZcloudRunnerService.class), connection, Context.BIND_AUTO_CREATE)) {
            ZLog.e("ServiceHelper: could not bind ZcloudRunnerService");
        }
    }
}
