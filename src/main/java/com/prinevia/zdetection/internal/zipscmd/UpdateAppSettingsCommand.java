/*
 * Applies app settings pushed from the cloud: the detection engine on/off state and the
 * danger-zone switch. The engine state is written through the settings content provider as two
 * rows, the state itself and a "modified from" marker. The danger-zone value is saved as a stat
 * and, if a controller exists, applied immediately.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.command.ZipsCommandHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;

import nl.qbusict.cupboard.CupboardFactory;

public class UpdateAppSettingsCommand implements ZipsCommandHandler {

    /**
     * The stat is written before the controller check, so the setting is kept even when the
     * controller cannot be started or stopped yet.
     */
    private void applyDangerZoneSettings(Context context, ZipsZcloud.zCommandUpdateAppSettings settings) {
        log("\tsetDangerZoneConfig: " + settings.getDangerzoneEnabled());

        //persist this setting as a stat.
        ZipsStatistics.setBooleanStat("STAT_DANGERZONE_ENABLED", settings.getDangerzoneEnabled());

        DangerZoneController controller = ZDetection.getDangerZoneController(context);

        //only start/stop right now if a controller is available
        if (controller != null) {

            // The start or stop runs on every command, even when the value has not changed.
            if (settings.getDangerzoneEnabled()) {
                controller.start();
            } else {
                controller.stop();
            }
        } else {
            log("\tDangerZoneController - can't start or stop now.");

        }

    }

    private static void log(String text) {
        ZLog.i("UpdateAppSettings: " + text);
    }

    /**
     * Stores the engine state as 1 or 0. It also stores a modified-from value that is the inverse
     * of synced: synced=true stores 0, and false stores 1.
     */
    public void setDetectionState(Context context, boolean enabled, boolean synced) {

        log("\tsetDetectionStateConfig: enabed=" + enabled + "\tfromServer=" + synced);

        ContentValues settingsValue = new ContentValues();
        if (enabled)
            settingsValue.put("value", 1);
        else
            settingsValue.put("value", 0);

        // Match with the primary key appended by the Uri
        Uri settingsUri = ZDetectionProvider.getContentUriSettings(context);
        // Each setting row is addressed by appending its text key to the settings URI, and the
        // update passes a null where-clause.
        android.net.Uri engineStateUri = settingsUri.buildUpon()
                .appendPath(ZConfigs.DETECTION_ENGINE_STATE.getTextKey())
                .build();
        CupboardFactory.cupboard().withContext(context).update(engineStateUri, settingsValue, null);

        ContentValues modifiedFrom = new ContentValues();
        // Example: a server command passes synced=true, so 0 is written; a local change with false
        // would write 1.
        if (synced) {
            modifiedFrom.put("value", 0);
        }
        else {
            modifiedFrom.put("value", 1);
        }
        android.net.Uri modifiedFromUri = settingsUri.buildUpon()
                .appendPath(ZConfigs.DETECTION_MODIFIED_FROM.getTextKey())
                .build();
        CupboardFactory.cupboard().withContext(context).update(modifiedFromUri, modifiedFrom, null);



    }

    /**
     * Allows the receiver to know which command is able to handle.
     *
     * @return The command.
     */
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS;
    }


    /**
     * Handles the zcloud command received from zcloud.
     *
     * @param context The context.
     * @param command The zips command.
     */
    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String commandId) {

        ZipsZcloud.zCommandUpdateAppSettings settings = command.getUpdateAppSettings();

        log("handle()");


        // A server command is always marked as synced, so the modified-from row ends up 0.
        setDetectionState(context, settings.getDetectionEngineState(), true);

        //persist these settings and restart as appropriate
        applyDangerZoneSettings(context, settings);
    }

}
