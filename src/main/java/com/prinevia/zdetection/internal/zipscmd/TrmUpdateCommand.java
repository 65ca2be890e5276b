/*
 * Applies a threat-response model (TRM) update pushed from the cloud, in order: record the
 * download time, hand the TRM to TRMHelper, reset and re-enable supported features, enable Knox
 * protection if any response asks for it, pass on the SafetyNet API key, record the customer name,
 * and queue a scan-status check. Every step reads from the same command.getTrmUpdate() payload.
 * Only the customer-name step is guarded, so an exception in any earlier step stops the rest.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.command.ZipsCommandHandler;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.vulntests.SafetyNetChecker;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;

public class TrmUpdateCommand implements ZipsCommandHandler {

    /**
     * Knox protection is initialized at most once, however many responses request
     * KNOX_ACTION_NETWORK. With no responses, nothing is initialized.
     */
    private void handleThreatResponses(Context context, List<ZipsZcloud.ThreatResponse> threatResponses) {

        log("initializeKnox()");
        boolean initializeKnox = false;

        for (ZipsZcloud.ThreatResponse r : threatResponses) {

            log("\t\tResponse for threat: " + r.getThreat());

            for (ZipsZcloud.response_type rtype : r.getResponsesList()) {

                log("\t\t\tResponse Type: " + rtype);


                if (rtype == ZipsZcloud.response_type.KNOX_ACTION_NETWORK) {

                    initializeKnox = true;
                    // Leaves only the inner loop, so the remaining threats are still logged.
                    break;
                }
            }
        }

        // No disable path exists here, so a TRM without Knox actions does not undo an earlier
        // initialization.
        if(initializeKnox){

            log("\tFound Knox Action. Tell Config to initialize.");
            ZDetectionInternal.getConfiguration().initializeKnoxProtection(context);
        }
        else{

            log("\tNo KNOX actions.");
        }
    }


    private static void log(String text) {
        ZLog.i("SetTRM: " + text);
    }


    /**
     * Every feature is cleared first, so a feature missing from the list ends up disabled. An
     * empty list disables them all.
     */
    private void applySupportedFeatures(List<ZipsZcloud.SupportedFeatures> features) {

        log("setSupportedFeatures: size=" + features.size());
        //disable all
        SupportedFeatures.setAllFeatures(false);

        //enable the list of provided features
        for (ZipsZcloud.SupportedFeatures feature : features) {
            log("\tEnabling: " + feature.name());
            // Only these three server features map to local flags. Any other value is logged as
            // "Enabling" but nothing is set.
            if (feature == ZipsZcloud.SupportedFeatures.VULNERABLE_OS)
                SupportedFeatures.setSupported(SupportedFeatures.FEATURE.VULNERABLE_OS, true);
            else if (feature == ZipsZcloud.SupportedFeatures.COMBINED_WHITELIST_BLACKLIST)
                SupportedFeatures.setSupported(SupportedFeatures.FEATURE.COMBINED_WHITE_BLACKLIST, true);
			else if (feature == ZipsZcloud.SupportedFeatures.BLUEBORNE_VULNERABLE_SUPPORT)
				SupportedFeatures.setSupported(SupportedFeatures.FEATURE.VULNERABLE_BLUEBORNE, true);
        }

    }


    /**
     * Allows the receiver to know which command is able to handle.
     *
     * @return The command.
     */
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE;
    }

    /**
     * Handles the zcloud command received from zcloud.
     *
     * @param context The context.
     * @param command The zips command.
     */
    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String commandId) {

        log("handle()");
        //store the zdetection-data
        log("\tCalling TRMHelper.updateTRM(...)");

        //TRM was just downloaded.
        ZipsStatistics.setStat("STAT_TRM_DOWNLOAD_DATE", System.currentTimeMillis());

        // The download-date stat is recorded before this call, so it is updated even if the TRM
        // update throws.
        TRMHelper.INSTANCE.updateTRM(command.getTrmUpdate());

        //features supported by server/client
        applySupportedFeatures(command.getTrmUpdate().getSupportedFeaturesList());

        //initialize protection per response type
        handleThreatResponses(context, command.getTrmUpdate().getThreatResponsesList());


        //pass on the android API key from the TRM
        SafetyNetChecker.setApiKey(context, command.getTrmUpdate().getAndroidApiKey());

        //check if customer name is included with TRM
        try {

            // Wrapped in try/catch so a missing or failing customer-info read only logs and does
            // not skip the final queueMsg.
            ZipsStatistics.setStat("STAT_CUSTOMER_NAME", command.getTrmUpdate().getCustomerInfo().getName());
            log("Updated customer name: " + command.getTrmUpdate().getCustomerInfo().getName());
        }
        catch (Exception ex) {

            ZLog.infoException("No customer name set in TRM", ex);
        }

        // Queues a scan-status check, passing 30000L with the message.
        ZcloudRunnerService.queueMsg(ZcloudRunnerService.MSG_CHECK_SCAN_STATUS, 30000L);
    }
}
