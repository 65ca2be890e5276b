/*
 * Tracks whether device storage reports itself as encrypted and tells Zcloud when that state
 * flips. isEnabled reads the ro.crypto.state system property, and checkEncryption compares the
 * result with the value kept under "encryption_state" in the "encryption_prop" preferences. It
 * sends a threat when encryption turns off or a mitigation when it turns on, then saves the new
 * value, while calls with an unchanged state only log.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.lang.reflect.Method;

public class EncryptionState implements VulnerabilityCheck {
    static void log(String msg) {
        ZLog.i("EncryptionState: " + msg);
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent zipsEvent) {
        checkEncryption(context);
    }

    /**
     * Returns the live state whether or not an event was sent.
     */
    public boolean checkEncryption(Context context) {
        log("checkEncryption:");
        SharedPreferences prefs = context.getSharedPreferences("encryption_prop", Context.MODE_PRIVATE);
        // Defaults to true, so a first run on an unencrypted device sends ENCRYPTION_NOT_ENABLED,
        // while an encrypted one sends nothing.
        boolean previousValue = prefs.getBoolean("encryption_state", true);

        boolean isEncryptionEnabled = isEnabled();

        boolean valueChanged = previousValue != isEncryptionEnabled;

        log("\tpreviousValue=" + previousValue);
        log("\tisEncryptionEnabled=" + isEncryptionEnabled);

        // The notify comes before the preference write, so a failure while notifying leaves the
        // old value stored and the change is reported again on the next call.
        if (valueChanged) {
            log("\tThe current value has changed..");
                if (!isEncryptionEnabled) {
                    log("\tEncryption changed to unencrypted.");
                    log("\tSending ENCRYPTION_NOT_ENABLED to zCloud");
                    ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                            .setType(ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED)
                            .build();
                    ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                            .setThreatDetected(threat)
                            .build();
                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ips);
                } else {
                    log("\tEncryption changed to encrypted.");
                    log("\tSending EVENT_ENCRYPTION_MITIGATED to zCloud");
                    ZipsZcloud.zEventDeveloperOptionsMitigated mitigation = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder().build();
                    ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                            .setDeveloperOptionsMitigated(mitigation)
                            .build();
                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_ENCRYPTION_MITIGATED, ips);
                }
            // Update the value now that we have reported the change
            prefs.edit().putBoolean("encryption_state", isEncryptionEnabled).apply();
        }
        return isEncryptionEnabled;

    }

    @Override
    public String getTag() {
        return "EncryptionState";
    }

    public boolean isEnabled() {
        // read the ro.crypto.state system property through the hidden SystemProperties class
        String status = "";
        try {
            Class sys = Class.forName("android.os.SystemProperties");
            Method m_get = sys.getMethod("get", String.class, String.class);
            // Passes an empty default, and if any reflective step throws, status keeps its empty
            // initial value.
            status = (String) m_get.invoke(sys, "ro.crypto.state", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty and "unencrypted" both count as off, and any other value, for example "encrypted",
        // counts as on.
        if (TextUtils.isEmpty(status) || TextUtils.equals(status, "unencrypted")) {
            return false;
        }
        return true;
    }
}
