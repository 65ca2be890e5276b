/*
 * Chooses built-in alert and detail texts for a threat from its internal type number, then fills
 * their placeholders from the threat's forensic JSON. getHardcodedAlertText and
 * getHardcodedDescription look up the type in two SparseIntArray tables of string resource ids.
 * They load the text through ZDetectionInternal's application context and pass it to
 * replaceVariables. Both tables are filled once during static initialisation and are only read
 * after that. Several types share one text, and the two tables cover different sets of types, so a
 * type can have an alert but no detail text (ANDROID_NOT_UPDATED is one).
 */
package com.prinevia.zdetection;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Built-in alert and detail texts per threat type, used when the TRM sends none. A "{Key}" in a
 * text is replaced by the threat's forensic value of that key, e.g. "{Ssid}" or "{MalwareName}".
 */
public class HardcodedHelper {

    /**
     * Matches one or more ASCII letters in braces, and group 1 is the key looked up in the
     * forensic JSON. A key with digits or underscores, such as "{Ssid_2}", is not matched and
     * stays in the text unchanged.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{([A-Za-z]+)\\}");

    /**
     * Maps a threat type number to the string resource id of its alert text, and is filled by the
     * anonymous subclass's initializer when the class loads. A type missing here reads back as 0
     * from get, which getHardcodedAlertText treats as having no built-in text.
     */
    private static final SparseIntArray alertTexts = new SparseIntArray() {
        {
            put(threat_type.ABNORMAL_PROCESS_ACTIVITY.getNumber(), R.string.alert_abnormal_process_activity);
            put(threat_type.ACCESS_POINT_CHANGE.getNumber(), R.string.alert_access_point_change);
            put(threat_type.ANDROID_NOT_UPDATED.getNumber(), R.string.alert_android_not_updated);
            // A suspected APK and a COGITO detection both show the malicious-app alert. A
            // suspected APK whose source is DOWNLOADED is handled before this table is consulted.
            put(threat_type.APK_SUSPECTED.getNumber(), R.string.alert_malicious_app);
            put(threat_type.COGITO_APK_DETECTION.getNumber(), R.string.alert_malicious_app);
            // Four different interception types share one man-in-the-middle alert. SSL_MITM has
            // its own fake-certificate text just below.
            put(threat_type.ARP_MITM.getNumber(), R.string.alert_mitm);
            put(threat_type.ICMP_REDIR_MITM.getNumber(), R.string.alert_mitm);
            put(threat_type.SSL_STRIP.getNumber(), R.string.alert_mitm);
            put(threat_type.TRAFFIC_TAMPERING.getNumber(), R.string.alert_mitm);
            put(threat_type.SSL_MITM.getNumber(), R.string.alert_fake_ssl);
            // All eight scan types, both IPv4 and IPv6, map to the same scan alert.
            put(threat_type.ARP_SCAN.getNumber(), R.string.alert_scan);
            put(threat_type.IP_SCAN.getNumber(), R.string.alert_scan);
            put(threat_type.IP_SCAN6.getNumber(), R.string.alert_scan);
            put(threat_type.SYN_SCAN.getNumber(), R.string.alert_scan);
            put(threat_type.TCP_SCAN.getNumber(), R.string.alert_scan);
            put(threat_type.TCP_SCAN6.getNumber(), R.string.alert_scan);
            put(threat_type.UDP_SCAN.getNumber(), R.string.alert_scan);
            put(threat_type.UDP_SCAN6.getNumber(), R.string.alert_scan);
            put(threat_type.BLUEBORNE_VULNERABLE.getNumber(), R.string.alert_blueborne);
            put(threat_type.CAPTIVE_PORTAL.getNumber(), R.string.alert_captive_portal);
            put(threat_type.DAEMON_ANOMALY.getNumber(), R.string.alert_daemon_anomaly);
            put(threat_type.DEVELOPER_OPTIONS_ON.getNumber(), R.string.alert_developer_mode_on);
            put(threat_type.DEVICE_ROOTED.getNumber(), R.string.alert_jailbroken);
            put(threat_type.DNS_CHANGE.getNumber(), R.string.alert_dns_change);
            put(threat_type.ENCRYPTION_NOT_ENABLED.getNumber(), R.string.alert_encryption_not_enabled);
            put(threat_type.FILES_SYSTEM_CHANGED.getNumber(), R.string.alert_file_system_changed);
            put(threat_type.FINGERPRINT_MISMATCH.getNumber(), R.string.alert_fingerprint_mismatch);
            put(threat_type.GATEWAY_CHANGE.getNumber(), R.string.alert_gateway_changed);
            put(threat_type.INTERNAL_NETWORK_ACCESS.getNumber(), R.string.alert_internal_network_access);
            put(threat_type.KERNEL_ANOMALY.getNumber(), R.string.alert_kernel_anomaly);
            put(threat_type.MALICIOUS_WEBSITE.getNumber(), R.string.alert_malicious_website);
            put(threat_type.NETWORK_HANDOFF.getNumber(), R.string.alert_network_handoff);
            put(threat_type.PASSCODE_NOT_ENABLED.getNumber(), R.string.alert_passcode_not_enabled);
            put(threat_type.PROXY_CHANGE.getNumber(), R.string.alert_proxy_change);
            put(threat_type.ROGUE_ACCESS_POINT.getNumber(), R.string.alert_rogue_access_point);
            put(threat_type.ROGUE_ACCESS_POINT_NEARBY.getNumber(), R.string.alert_rogue_access_point_nearby);
            put(threat_type.RUNNING_AS_ROOT.getNumber(), R.string.alert_eop);
            put(threat_type.STAGEFRIGHT_VULNERABLE.getNumber(), R.string.alert_stagefright_vulnerable);
            put(threat_type.SUSPICIOUS_NETWORK_CONNECTION.getNumber(), R.string.alert_suspicious_network_connection);
            put(threat_type.SUSPICIOUS_ROOT_PROCESS.getNumber(), R.string.alert_suspicious_root_process);
            put(threat_type.SYSTEM_TAMPERING.getNumber(), R.string.alert_system_tampering);
            put(threat_type.UNKNOWN_SOURCES_ON.getNumber(), R.string.alert_unknown_sources);
            put(threat_type.UNSECURED_WIFI_NETWORK.getNumber(), R.string.alert_unsecured_wifi_network);
            put(threat_type.USB_DEBUGGING_ON.getNumber(), R.string.alert_usb_debugging_on);
        }
    };

    /**
     * Maps a threat type number to the string resource id of its detail text. Types absent here,
     * such as USB_DEBUGGING_ON or PASSCODE_NOT_ENABLED, read back as 0 and get no description.
     */
    private static final SparseIntArray detailTexts = new SparseIntArray() {
        {
            put(threat_type.ABNORMAL_PROCESS_ACTIVITY.getNumber(), R.string.detail_abnormal_process_activity);
            put(threat_type.ACCESS_POINT_CHANGE.getNumber(), R.string.detail_access_point_change);
            put(threat_type.APK_SUSPECTED.getNumber(), R.string.detail_malicious_app);
            put(threat_type.COGITO_APK_DETECTION.getNumber(), R.string.detail_malicious_app);
            put(threat_type.ARP_MITM.getNumber(), R.string.detail_mitm);
            put(threat_type.ICMP_REDIR_MITM.getNumber(), R.string.detail_mitm);
            put(threat_type.SSL_STRIP.getNumber(), R.string.detail_mitm);
            put(threat_type.TRAFFIC_TAMPERING.getNumber(), R.string.detail_mitm);
            put(threat_type.SSL_MITM.getNumber(), R.string.detail_fake_ssl);
            // Every scan type uses the Wi-Fi scan detail text here, while the alert table gives
            // them the generic scan alert.
            put(threat_type.ARP_SCAN.getNumber(), R.string.detail_wifi_scan);
            put(threat_type.IP_SCAN.getNumber(), R.string.detail_wifi_scan);
            put(threat_type.IP_SCAN6.getNumber(), R.string.detail_wifi_scan);
            put(threat_type.SYN_SCAN.getNumber(), R.string.detail_wifi_scan);
            put(threat_type.TCP_SCAN.getNumber(), R.string.detail_wifi_scan);
            put(threat_type.TCP_SCAN6.getNumber(), R.string.detail_wifi_scan);
            put(threat_type.UDP_SCAN.getNumber(), R.string.detail_wifi_scan);
            put(threat_type.UDP_SCAN6.getNumber(), R.string.detail_wifi_scan);
            put(threat_type.BLUEBORNE_VULNERABLE.getNumber(), R.string.detail_blueborne);
            put(threat_type.CAPTIVE_PORTAL.getNumber(), R.string.detail_captive_portal);
            put(threat_type.DAEMON_ANOMALY.getNumber(), R.string.detail_daemon_anomaly);
            put(threat_type.DEVICE_ROOTED.getNumber(), R.string.detail_jailbreak);
            put(threat_type.DNS_CHANGE.getNumber(), R.string.detail_dns_change);
            put(threat_type.FILES_SYSTEM_CHANGED.getNumber(), R.string.detail_file_system_changed);
            put(threat_type.FINGERPRINT_MISMATCH.getNumber(), R.string.detail_fingerprint_mismatch);
            put(threat_type.GATEWAY_CHANGE.getNumber(), R.string.detail_gateway_changed);
            put(threat_type.INTERNAL_NETWORK_ACCESS.getNumber(), R.string.detail_internal_network_access);
            put(threat_type.KERNEL_ANOMALY.getNumber(), R.string.detail_kernel_anomaly);
            put(threat_type.MALICIOUS_WEBSITE.getNumber(), R.string.detail_malicious_website);
            put(threat_type.NETWORK_HANDOFF.getNumber(), R.string.detail_network_handoff);
            put(threat_type.PROXY_CHANGE.getNumber(), R.string.detail_proxy_change);
            put(threat_type.ROGUE_ACCESS_POINT.getNumber(), R.string.detail_rogue_access_point);
            put(threat_type.ROGUE_ACCESS_POINT_NEARBY.getNumber(), R.string.detail_rogue_access_point_nearby);
            put(threat_type.RUNNING_AS_ROOT.getNumber(), R.string.detail_eop);
            put(threat_type.SUSPICIOUS_NETWORK_CONNECTION.getNumber(), R.string.detail_suspicious_network_connection);
            put(threat_type.SUSPICIOUS_ROOT_PROCESS.getNumber(), R.string.detail_suspicious_root_process);
            put(threat_type.SYSTEM_TAMPERING.getNumber(), R.string.detail_system_tampering);
            put(threat_type.UNSECURED_WIFI_NETWORK.getNumber(), R.string.detail_unsecured_wifi_network);
        }
    };

    /** Replaces each "{Key}" in message by the threat's forensic value ("" when absent). */
    public static CharSequence replaceVariables(Threat threat, CharSequence message) {
        // The catch takes any Exception, so a forensic string that does not parse becomes an empty
        // object. Every placeholder then turns into an empty string instead of the call failing.
        JSONObject forensics;
        try {
            forensics = new JSONObject(threat.getThreatForensicJSON());
        } catch (Exception e) {
            forensics = new JSONObject();
        }
        Matcher m = VARIABLE.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps a "$" or "\" inside a forensic value literal; without it they
            // would be read as group references or escapes. optString supplies "" for a missing
            // key. For example, "Joined {Ssid}" with forensics {"Ssid":"Cafe"} gives "Joined
            // Cafe", and with no Ssid key it gives "Joined ".
            m.appendReplacement(sb, Matcher.quoteReplacement(forensics.optString(m.group(1), "")));
        }
        // Copies the text after the last placeholder. Without this step the tail of the message
        // would be lost.
        m.appendTail(sb);
        // The result is a plain String, so any styling in the CharSequence returned by getText is
        // dropped.
        return sb.toString();
    }

    /** The built-in alert text, or the threat's name when its type has none. */
    public static CharSequence getHardcodedAlertText(Threat threat) {
        // The internal id is the engine's threat_type number, which is the key of both tables.
        int type = threat.getThreatInternalID();
        // A suspected APK whose malware source reads DOWNLOADED, in any letter case, gets the
        // downloaded-app alert instead of the table entry. toUpperCase is called on
        // getMalwareSource directly, so that value has to be non-null for APK_SUSPECTED threats.
        if (type == threat_type.APK_SUSPECTED.getNumber()
                && TextUtils.equals(threat.getMalwareSource().toUpperCase(), "DOWNLOADED")) {
            return replaceVariables(threat, ZDetectionInternal.getAppContext().getText(R.string.alert_malicious_app_downloaded));
        }
        // Resource ids are never 0, so the 0 that SparseIntArray returns for a missing key means
        // the type has no entry.
        int res = alertTexts.get(type);
        if (res == 0) {
            // The fallback is the threat's name as it is, with no placeholder replacement applied.
            return threat.getHumanThreatName();
        }
        return replaceVariables(threat, ZDetectionInternal.getAppContext().getText(res));
    }

    /** The built-in description, or null when the threat type has none. */
    public static CharSequence getHardcodedDescription(Threat threat) {
        // Looks up the same type number in the detail table. Unlike the alert, there is no special
        // case for downloaded APKs.
        int res = detailTexts.get(threat.getThreatInternalID());
        if (res == 0) {
            // Returns null rather than fallback text, so callers have to handle a missing
            // description.
            return null;
        }
        return replaceVariables(threat, ZDetectionInternal.getAppContext().getText(res));
    }
}
