package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Reports SELinux not enforcing as a threat, sending an event only when the value differs from the
 * stored one.
 */
public class SelinuxDisabled implements VulnerabilityCheck {
    static void log(String msg) {
        ZLog.i("SELinuxDisabled: " + msg);
    }

    /**
     * Returns true only when /sys/fs/selinux/enforce exists and its first line parses to 0. A
     * missing, unreadable, empty or non-numeric file yields false, and so does any number other
     * than 0.
     */
    public static boolean isSelinuxDisabled(Context context) {
        // Check to see if Security Enhanced Linux is disabled on the device
        try {
            File f = new File("/sys/fs/selinux/enforce");

            // if the file does not exist, then SELinux is not running
            // on this device, and thus we have nothing to worry about.
            if (!f.exists()) return false;

            // /sys/fs/selinux/enforce will contain one of two possible values
            //   1 = SELinux is enforcing
            //   0 = SELinux is not enforcing
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(f)));
                // An empty file makes readLine return null, and parseInt then throws, so the catch
                // below returns false.
                int value = Integer.parseInt(bufferedReader.readLine());
                log("SELinux value : " + value);
                // The finally block still closes the reader before this value is returned.
                return value == 0;

            } catch (Exception e) {
                log("Error reading from /sys/fs/selinux/enforce : " + e);
            } finally {
                try {
                    assert bufferedReader != null;
                    bufferedReader.close();
                } catch (Exception e) {
                    log("Error reading from /sys/fs/selinux/enforce : " + e);
                }
            }

        } catch (Exception e) {
            log("SELinuxDisabled: " + e);
        }

        return false;
    }

    public static boolean checkSelinuxDisabled(Context context) {
        // Is it true and saved as true...not a big deal
        // Is it false and saved as false...not a big deal

        log("--> SELinuxDisabled()");

        SharedPreferences prefs = context.getSharedPreferences("selinux_disabled", Context.MODE_PRIVATE);
        // The default is false, so a first run on a device where SELinux is not enforcing sends
        // SELINUX_DISABLED and otherwise nothing.
        boolean previousValue = prefs.getBoolean("selinux_disabled", false);
        boolean selinuxDisabled = isSelinuxDisabled(context);
        // For example, stored false and now true sends the threat, stored true and now false sends
        // EVENT_SELINUX_DISABLED_MITIGATED, and equal values send nothing.
        boolean valueChanged = previousValue != selinuxDisabled;

        log("    valueChanged=" + valueChanged);
        log("    selinuxDisabled=" + selinuxDisabled);

        if (valueChanged) {
            if (selinuxDisabled) {
                // send SELinux disabled
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.SELINUX_DISABLED)
                        .build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threat)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ips);
            } else {
                // SELinux enforcing again
                ZipsZcloud.zEventSELinuxDisabledMitigated mitigated = ZipsZcloud.zEventSELinuxDisabledMitigated.newBuilder()
                        .build();
                ZipsZcloud.zIPSEvent ips = ZipsZcloud.zIPSEvent.newBuilder()
                        .setSelinuxDisabledMitigated(mitigated)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_SELINUX_DISABLED_MITIGATED, ips);
            }

            // update the shared preference
            prefs.edit().putBoolean("selinux_disabled", selinuxDisabled).apply();
        }

        log("<-- SELinuxDisabled()");
        return selinuxDisabled;
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {
        // The incoming event is not used; each check reads the current file.
        SelinuxDisabled.checkSelinuxDisabled(context);
    }

    @Override
    public String getTag() {
        return "SELINUXDISABLED";
    }
}
