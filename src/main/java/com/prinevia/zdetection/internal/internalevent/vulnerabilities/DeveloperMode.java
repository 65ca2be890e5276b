/*
 * Reports changes in the device's developer-options setting: checkCurrentValue reads the live
 * setting, and checkDeveloperMode compares it with the last value stored in the "developer_mode"
 * preferences. Only when the two differ does it send a threat or mitigation event through
 * Zcloud.notifyZipsEvent and then store the new value. The check entry point runs that comparison
 * on every call, so repeated calls with an unchanged setting send nothing.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class DeveloperMode implements VulnerabilityCheck {
    static void log(String msg) {
        ZLog.i("DeveloperMode: " + msg);
    }
    /**
     * Returns true only when the setting reads exactly 1. A missing setting falls back to the
     * default 0, and any exception is logged and treated as disabled, so this method never throws.
     */
    public static boolean checkCurrentValue(Context context){
        boolean isDeveloperModeEnabled;
        try {
            // Devices below API 17 go through Settings.Secure, and newer ones read
            // Settings.Global.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isDeveloperModeEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            } else {
                isDeveloperModeEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            }
        } catch (Exception e) {
            log("Settings.Global.DEVELOPMENT_SETTINGS_ENABLED: " + e);
            isDeveloperModeEnabled = false;
        }
        return isDeveloperModeEnabled;
    }
    public static boolean checkDeveloperMode(Context context) {
        log("checkDeveloperMode:");

        // are we currently saved as true, but now we are getting false?  User changed something
        // are we currently saved as false, but now we are getting true?  user changed something for the bad
        // is it true and saved as true...not a big deal
        // is it false and saved as false...not a big deal
        SharedPreferences prefs = context.getSharedPreferences("developer_mode", Context.MODE_PRIVATE);
        // Defaults to false, so on the first run a device with developer options already on is
        // reported as a threat, while one with them off sends nothing.
        boolean previousValue = prefs.getBoolean("developer_mode", false);
        boolean isDeveloperModeEnabled = checkCurrentValue(context);
        boolean valueChanged = previousValue != isDeveloperModeEnabled;

        log("\tvalueChanged=" + valueChanged);
        log("\tpreviousValue=" + previousValue);
        log("\tisDeveloperModeEnabled=" + isDeveloperModeEnabled);

        // The event is sent before the new value is stored, so if notifying throws, the store is
        // skipped and the next call reports the same change again.
        if (valueChanged) {
            if (isDeveloperModeEnabled) {
                // send developer mode enabled
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON)
                        .build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threat)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ips);

            } else {
                // developer mode disabled
                ZipsZcloud.zEventDeveloperOptionsMitigated mitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder()
                        .build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setDeveloperOptionsMitigated(mitigated)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_DEVELOPER_OPTIONS_MITIGATED, ips);
            }

            // update the shared preference
            prefs.edit().putBoolean("developer_mode", isDeveloperModeEnabled).apply();
        }

        // Returns the live value even when no event was sent.
        return isDeveloperModeEnabled;
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent zipsEvent) {
        DeveloperMode.checkDeveloperMode(context);
    }

    @Override
    public String getTag() {
        return "DEVELOPERMODE";
    }
}
