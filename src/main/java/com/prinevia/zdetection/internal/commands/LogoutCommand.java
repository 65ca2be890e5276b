package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.zdetection.internal.internalevent.ZCoreUniqueIdCommand;
import com.prinevia.zdetection.utils.ZLog;

public class LogoutCommand {

    /**
     * Removes what a login left behind: the "zcloud" preferences (auth token, login, last login
     * date, communication channel) and the stored unique device id.
     */
    public static void deleteActivationFiles(Context context) {
        ZLog.i("LogoutCommand: deleting activation files");
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().clear().commit();
        ZCoreUniqueIdCommand.setUniqueDeviceId(context, "");
    }
}
