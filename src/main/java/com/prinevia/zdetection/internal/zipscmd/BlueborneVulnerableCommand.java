/*
 * Keeps one persisted flag for whether the device is vulnerable to BlueBorne, and sends an event
 * only when an incoming command changes that flag. When the flag turns on, a threat-detected event
 * is sent. When it turns off, any logged BLUEBORNE_VULNERABLE threats are deleted and a mitigated
 * event is sent. The preference file and key are both "vulnerable_bb", so the writer and the
 * reader must keep these names in step.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.ThreatUtils;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.command.ZipsCommandHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class BlueborneVulnerableCommand implements ZipsCommandHandler {

    /**
     * Uses apply(), so the write is asynchronous, but later reads in the same process see the new
     * value at once.
     */
    private void storeVulnerableFlag(Context context, boolean isVulnerable) {

        SharedPreferences prefs = context.getSharedPreferences("vulnerable_bb", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("vulnerable_bb", isVulnerable).apply();
    }
    private static void log(String text, Object... args) {
        ZLog.i("VulnerableBlueBorneCommand: " + text, args);
    }

    /**
     * Returns false when nothing has been stored yet, so the first command that reports "not
     * vulnerable" changes nothing and sends no mitigated event.
     */
    public boolean isVulnerableStored(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("vulnerable_bb", Context.MODE_PRIVATE);
        return prefs.getBoolean("vulnerable_bb", false);
    }

    /**
     * Allows the receiver to know which command is able to handle.
     *
     * @return The command.
     */
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String commandId) {

        log("handle():");

        boolean isVulnerable = command.getBlueborneVulnerable().getVulnerable();

        log("\tisVulnerable=" + isVulnerable);
        boolean storedValue = isVulnerableStored(context);

        //Only notify if this value has changed
        if (storedValue != isVulnerable) {

            // Example: stored false, command true gives a threat event. Stored true, command false
            // gives cleanup and a mitigated event. Equal values skip both branches.
            if (isVulnerable){
                // The threat event carries only its type and no forensic data.
                ZipsZcloud.zEventThreatDetected.Builder threatBuilder = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE);
                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatBuilder.build()).build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
            }

            else {

                log("\tChecking for BB threat in logs..");
                //Remove threat from logs, if any
                for (Threat t: ThreatUtils.getAllThreats()) {
                    // Scans every logged threat and removes each BlueBorne entry, so duplicates
                    // are all cleared.
                    if (t.getThreatType() == ThreatType.BLUEBORNE_VULNERABLE) {
                        log("\tDeleting the BlueBorne Threat from logs..");
                        ThreatUtils.removeThreatLogs(context, t);
                    }
                }
                // The mitigated event is sent even when no threat log was found to delete.
                ZipsZcloud.zEventBlueborneMitigated bbevent = ZipsZcloud.zEventBlueborneMitigated.newBuilder().build();
                ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder().setBlueborneMitigated(bbevent).build();

                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_BLUEBORNE_MITIGATED, ipsEvent);
            }


        }

        //Store the latest update.
        storeVulnerableFlag(context, isVulnerable);



    }
}
