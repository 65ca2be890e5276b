package com.prinevia.zdetection.apisecurity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

/**
 * Guards the remote service: only this app and apps signed with its certificate may call it.
 */
public enum SecurityHelper {
    INSTANCE;

    /** Throws SecurityException when the binder caller may not use the service. */
    public void checkAccessAllowed(Context context) {
        int callingUid = Binder.getCallingUid();
        if (callingUid == Process.myUid()) {
            return;
        }
        if (context.getPackageManager().checkSignatures(Process.myUid(), callingUid) != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("Caller uid " + callingUid + " is not allowed to use this service");
        }
    }
}
