/*
 * Watches whether the device has a secure lock screen and reports transitions. isEnabled asks
 * KeyguardManager, and checkPasscode compares that answer with the "passcode_enabled" value in the
 * "passcode" preferences. It sends PASSCODE_NOT_ENABLED when protection is lost or a mitigation
 * event when it is regained, then saves the new value, so a steady state sends nothing.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class PasscodeEnabled implements VulnerabilityCheck {
    static void log(String msg) {
        ZLog.i("PasscodeEnabled: " + msg);
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {
        checkPasscode(context);
    }

    public void checkPasscode(Context context) {
        log("checkPasscode:");

        SharedPreferences prefs = context.getSharedPreferences("passcode", Context.MODE_PRIVATE);
        // Defaults to true, so a first run on a device with no secure lock sends the threat at
        // once, while a secured device sends nothing.
        boolean previousValue = prefs.getBoolean("passcode_enabled", true);
        boolean isPasscodeEnabled = isEnabled(context);
        boolean valueChanged = previousValue != isPasscodeEnabled;

        log("\tisEnabled=" + isPasscodeEnabled);
        log("\tpreviousValue=" + previousValue);

        // The event goes out before the preference is updated, so if notifying throws, the stored
        // value stays unchanged and the change is retried on the next call.
        if (valueChanged) {
            log("\tValue changed. Checking for threat.");
            if (!isPasscodeEnabled) {
                log("\tThere is no pin/pass set on this device.");
                log("\tSending threat PASSCODE_NOT_ENABLED to zCloud");
                // there is no pin/pass, send to zCloud
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED)
                        .build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threat)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ips);
            } else {
                // there is now a pin/pass set on this device, send mitigation to zCloud
                log("\tThere is now a pin/pass set on this device.");
                log("\tSending threat EVENT_PASSCODE_MITIGATED to zCloud");

                // send to zcloud
                ZipsZcloud.zEventDeveloperOptionsMitigated mitigation = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder().build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setDeveloperOptionsMitigated(mitigation)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_PASSCODE_MITIGATED, ips);
            }
            // update the current value into the shared pref so we can check it later
            prefs.edit().putBoolean("passcode_enabled", isPasscodeEnabled).apply();
        }
    }

    @Override
    public String getTag() {
        return "PasscodeEnabled";
    }

    public boolean isEnabled(Context context) {
        boolean isDeviceSecure = false;
        // isKeyguardSecure needs API 16, and below that this method always answers false. Older
        // devices therefore look unprotected and, with the true default, raise the threat on their
        // first check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Counts the lock as secure when KeyguardManager reports a PIN, pattern, password or
            // locked SIM.
            isDeviceSecure = km.isKeyguardSecure();
        } else {
            log("\tThis version of Android is too old to check for the presence of a pin/passcode.");
        }

        return isDeviceSecure;
    }
}
