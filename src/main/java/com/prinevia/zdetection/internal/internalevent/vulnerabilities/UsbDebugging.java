package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Reports USB debugging (ADB) state changes to zCloud, using a private preference to remember the
 * last reported value.
 */
public class UsbDebugging implements VulnerabilityCheck {
    static void log(String msg) {
        ZLog.i("UsbDebugging: " + msg);
    }
    /**
     * Reads ADB_ENABLED with a default of 0; any exception counts as off.
     */
    public static boolean checkCurrentValue(Context context) {
        boolean isUsbDebuggingEnabled;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isUsbDebuggingEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
            } else {
                isUsbDebuggingEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
            }
        } catch (Exception e) {
            log("Settings.Global.ADB_ENABLED: " + e);
            isUsbDebuggingEnabled = false;
        }
        return isUsbDebuggingEnabled;
    }

    public static boolean checkUsbDebugging(Context context) {
        log("--> checkUsbDebugging()");
        // Are we currently saved as true, but now we are getting false?  We got a mitigation
        // Are we currently saved as false, but now we are getting true?  User changed something for the bad
        // Is it true and saved as true...not a big deal
        // Is it false and saved as false...not a big deal
        SharedPreferences prefs = context.getSharedPreferences("usb_debugging", Context.MODE_PRIVATE);
        // The default is false, so a first run with debugging on sends USB_DEBUGGING_ON and a
        // first run with it off sends nothing.
        boolean previousValue = prefs.getBoolean("usb_debugging", false);
        boolean isUsbDebuggingEnabled = checkCurrentValue(context);
        // For example, stored false and now true sends the threat, stored true and now false sends
        // EVENT_USB_DEBUGGING_MITIGATED, and equal values send nothing.
        boolean valueChanged = previousValue != isUsbDebuggingEnabled;
        log("    valueChanged=" + valueChanged);
        log("    isUsbDebuggingEnabled=" + isUsbDebuggingEnabled);
        // The preference is updated only after the event is sent, so if notify throws, the same
        // change is reported again next time.
        if (valueChanged) {
            if (isUsbDebuggingEnabled) {
                // send USB debugging enabled
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.USB_DEBUGGING_ON)
                        .build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threat)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ips);
            } else {
                // USB debugging disabled
                ZipsZcloud.zEventUsbDebuggingMitigated mitigated = ZipsZcloud.zEventUsbDebuggingMitigated.newBuilder()
                        .build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setUsbDebuggingMitigated(mitigated)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_USB_DEBUGGING_MITIGATED, ips);
            }
            // update the shared preference
            prefs.edit().putBoolean("usb_debugging", isUsbDebuggingEnabled).apply();
        }
        log("<-- checkUsbDebugging()");
        // Returns the live value even when nothing was sent.
        return isUsbDebuggingEnabled;
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {
        UsbDebugging.checkUsbDebugging(context);
    }

    @Override
    public String getTag() {
        return "USBDEBUGGING";
    }
}
