/*
 * Turns numeric threat type codes into localized text for display: a display name and a category
 * label (host, network or configuration). A single enum constant holds two lookup tables that map
 * each code, taken from the threat_type enum's getNumber(), to a string resource id. Both tables
 * are filled once, when INSTANCE is constructed. Callers pass a raw code to
 * humanReadableThreatName or humanReadableThreatType. The method logs the call, looks the code up
 * and reads the text through the application context from ZDetectionInternal. A code missing from
 * a table gets a generic "unknown" string rather than an error.
 */
package com.prinevia.zdetection.threats;

import android.util.SparseIntArray;

import com.prinevia.zdetection.R;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;

/**
 * Enum singleton: the JVM creates INSTANCE once when the enum class initializes, so both tables
 * are built exactly once and shared by every caller.
 */
public enum HumanReadableThreats {

    /**
     * The only constant; callers reach the lookups as
     * HumanReadableThreats.INSTANCE.humanReadableThreatName(code).
     */
    INSTANCE;

    // Threat type number -> string resource of the threat's display name
    private SparseIntArray threatNames = new SparseIntArray() {
        {
            // These put calls run in the instance initializer of an anonymous SparseIntArray
            // subclass, so the table is filled as the field is assigned during INSTANCE's
            // construction. A later put with the same key would overwrite the earlier one. Values
            // must be nonzero resource ids, because the lookup methods treat 0 as "not found".
            put(threat_type.ABNORMAL_PROCESS_ACTIVITY.getNumber(), R.string.abnormal_process_activity);
            put(threat_type.ACCESS_POINT_CHANGE.getNumber(), R.string.access_point_change);
            // APK_SUSPECTED shares the malicious_app text with COGITO_APK_DETECTION below, so the
            // two codes cannot be told apart by name alone.
            put(threat_type.APK_SUSPECTED.getNumber(), R.string.malicious_app);
            put(threat_type.ARP_MITM.getNumber(), R.string.arp_mitm);
            put(threat_type.ARP_SCAN.getNumber(), R.string.arp_scan);
            put(threat_type.DNS_CHANGE.getNumber(), R.string.dns_changed);
            put(threat_type.EMAIL_SUSPECTED.getNumber(), R.string.email_suspected);
            put(threat_type.FILE_SUSPECTED.getNumber(), R.string.file_suspected);
            put(threat_type.FILES_SYSTEM_CHANGED.getNumber(), R.string.file_system_change);
            put(threat_type.GATEWAY_CHANGE.getNumber(), R.string.gateway_change);
            put(threat_type.ICMP_REDIR_MITM.getNumber(), R.string.icmp_redir_mitm);
            // IPv4 and IPv6 variants map to the same text. IP_SCAN and IP_SCAN6 both show ip_scan,
            // as do the TCP and UDP pairs further down.
            put(threat_type.IP_SCAN.getNumber(), R.string.ip_scan);
            put(threat_type.IP_SCAN6.getNumber(), R.string.ip_scan);
            put(threat_type.MALICIOUS_WEBSITE.getNumber(), R.string.malicious_website);
            put(threat_type.PROXY_CHANGE.getNumber(), R.string.proxy_change);
            // Both cellular tower threats, this one and SUSPICIOUS_CELLULAR_TOWER_CHANGE, fall
            // back to the broader network_threat text instead of a specific name.
            put(threat_type.ROGUE_CELLULAR_TOWER_MITM.getNumber(), R.string.network_threat);
            put(threat_type.RUNNING_AS_ROOT.getNumber(), R.string.elevation_of_privileges);
            put(threat_type.SMS_CONFIG_CHANGED.getNumber(), R.string.sms_configuration_changed);
            put(threat_type.SSL_STRIP.getNumber(), R.string.ssl_strip);
            put(threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE.getNumber(), R.string.network_threat);
            put(threat_type.SUSPICIOUS_PROFILE.getNumber(), R.string.suspicious_profile);
            put(threat_type.UNTRUSTED_PROFILE.getNumber(), R.string.untrusted_profile);
            put(threat_type.SUSPICIOUS_SMS.getNumber(), R.string.suspicious_sms);
            // SYN_SCAN is shown with the same tcp_scan text as TCP_SCAN and TCP_SCAN6.
            put(threat_type.SYN_SCAN.getNumber(), R.string.tcp_scan);
            put(threat_type.TCP_SCAN.getNumber(), R.string.tcp_scan);
            put(threat_type.TCP_SCAN6.getNumber(), R.string.tcp_scan);
            put(threat_type.UDP_SCAN.getNumber(), R.string.udp_scan);
            put(threat_type.UDP_SCAN6.getNumber(), R.string.udp_scan);
            put(threat_type.UNKNOWN_SOURCES_ON.getNumber(), R.string.unknown_sources_enabled);
            put(threat_type.APPLICATION_CLOSED_BY_USER.getNumber(), R.string.zips_closed_by_user);
            put(threat_type.TRAFFIC_TAMPERING.getNumber(), R.string.traffic_tampering);
            put(threat_type.SYSTEM_TAMPERING.getNumber(), R.string.system_tampering);
            put(threat_type.SSL_MITM.getNumber(), R.string.ssl_mitm);
            put(threat_type.NETWORK_HANDOFF.getNumber(), R.string.network_handoff);
            put(threat_type.STAGEFRIGHT_EXPLOIT.getNumber(), R.string.stagefright_exploit);
            put(threat_type.MEDIASERVER_ANOMALY.getNumber(), R.string.mediaserver_anomaly);
            put(threat_type.ROGUE_ACCESS_POINT.getNumber(), R.string.rogue_access_point);
            put(threat_type.ROGUE_ACCESS_POINT_NEARBY.getNumber(), R.string.rogue_access_point_nearby);
            put(threat_type.DEVICE_ROOTED.getNumber(), R.string.device_rooted);
            put(threat_type.STAGEFRIGHT_VULNERABLE.getNumber(), R.string.stagefright_vulnerability);

            put(threat_type.VULNERABILITY_MITIGATION.getNumber(), R.string.vulnerability_mitigation);
            put(threat_type.DAEMON_ANOMALY.getNumber(), R.string.daemon_anomaly);

            put(threat_type.USB_DEBUGGING_ON.getNumber(), R.string.usb_debugging_on);
            put(threat_type.DEVELOPER_OPTIONS_ON.getNumber(), R.string.developer_mode_on);

            put(threat_type.INTERNAL_NETWORK_ACCESS.getNumber(), R.string.internal_network_access);

            put(threat_type.ENCRYPTION_NOT_ENABLED.getNumber(), R.string.encryption_not_enabled);
            put(threat_type.PASSCODE_NOT_ENABLED.getNumber(), R.string.passcode_not_enabled);

            put(threat_type.KERNEL_ANOMALY.getNumber(), R.string.kernel_anomaly);
            put(threat_type.ANDROID_NOT_UPDATED.getNumber(), R.string.vulnerable_android_version);

            // Second mapping to malicious_app; see APK_SUSPECTED above.
            put(threat_type.COGITO_APK_DETECTION.getNumber(), R.string.malicious_app);

            put(threat_type.SELINUX_DISABLED.getNumber(), R.string.selinux_disabled);

            put(threat_type.SUSPICIOUS_ROOT_PROCESS.getNumber(), R.string.suspicious_root_process);
            put(threat_type.SUSPICIOUS_NETWORK_CONNECTION.getNumber(), R.string.suspicious_network_connection);

            put(threat_type.FINGERPRINT_MISMATCH.getNumber(), R.string.fingerprint_mismatch);

            put(threat_type.UNSECURED_WIFI_NETWORK.getNumber(), R.string.unsecured_wifi_network);

            put(threat_type.CAPTIVE_PORTAL.getNumber(), R.string.captive_portal);

            put(threat_type.BLUEBORNE_VULNERABLE.getNumber(), R.string.blueborne);
        }
    };

    // Threat type number -> string resource of the threat's category (host, network, configuration)
    private SparseIntArray threatTypeNames = new SparseIntArray() {
        {
            // Category table, read only by humanReadableThreatType. It is separate from the name
            // table, so adding a new threat code needs an entry in both. Otherwise the code gets a
            // real name but the unknown category, or the other way round.
            put(threat_type.ABNORMAL_PROCESS_ACTIVITY.getNumber(), R.string.threat_type_host);
            put(threat_type.ACCESS_POINT_CHANGE.getNumber(), R.string.threat_type_network);
            put(threat_type.APK_SUSPECTED.getNumber(), R.string.threat_type_host);
            put(threat_type.COGITO_APK_DETECTION.getNumber(), R.string.threat_type_host);
            put(threat_type.ARP_MITM.getNumber(), R.string.threat_type_network);
            put(threat_type.ARP_SCAN.getNumber(), R.string.threat_type_network);
            put(threat_type.DNS_CHANGE.getNumber(), R.string.threat_type_configuration);
            put(threat_type.EMAIL_SUSPECTED.getNumber(), R.string.threat_type_host);
            put(threat_type.FILE_SUSPECTED.getNumber(), R.string.threat_type_host);
            put(threat_type.FILES_SYSTEM_CHANGED.getNumber(), R.string.threat_type_host);
            put(threat_type.GATEWAY_CHANGE.getNumber(), R.string.threat_type_configuration);
            put(threat_type.ICMP_REDIR_MITM.getNumber(), R.string.threat_type_network);
            put(threat_type.IP_SCAN.getNumber(), R.string.threat_type_network);
            put(threat_type.IP_SCAN6.getNumber(), R.string.threat_type_network);
            put(threat_type.MALICIOUS_WEBSITE.getNumber(), R.string.threat_type_host);
            put(threat_type.PROXY_CHANGE.getNumber(), R.string.threat_type_configuration);
            put(threat_type.ROGUE_CELLULAR_TOWER_MITM.getNumber(), R.string.threat_type_network);
            put(threat_type.RUNNING_AS_ROOT.getNumber(), R.string.threat_type_host);
            put(threat_type.SMS_CONFIG_CHANGED.getNumber(), R.string.threat_type_host);
            put(threat_type.SSL_STRIP.getNumber(), R.string.threat_type_network);
            put(threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE.getNumber(), R.string.threat_type_network);
            put(threat_type.SUSPICIOUS_PROFILE.getNumber(), R.string.threat_type_configuration);
            put(threat_type.UNTRUSTED_PROFILE.getNumber(), R.string.threat_type_configuration);
            put(threat_type.SUSPICIOUS_SMS.getNumber(), R.string.threat_type_host);
            put(threat_type.SYN_SCAN.getNumber(), R.string.threat_type_network);
            put(threat_type.TCP_SCAN.getNumber(), R.string.threat_type_network);
            put(threat_type.TCP_SCAN6.getNumber(), R.string.threat_type_network);
            put(threat_type.UDP_SCAN.getNumber(), R.string.threat_type_network);
            put(threat_type.UDP_SCAN6.getNumber(), R.string.threat_type_network);
            put(threat_type.UNKNOWN_SOURCES_ON.getNumber(), R.string.threat_type_configuration);
            put(threat_type.APPLICATION_CLOSED_BY_USER.getNumber(), R.string.threat_type_host);
            put(threat_type.TRAFFIC_TAMPERING.getNumber(), R.string.threat_type_network);
            put(threat_type.SYSTEM_TAMPERING.getNumber(), R.string.threat_type_host);
            put(threat_type.SSL_MITM.getNumber(), R.string.threat_type_network);
            put(threat_type.NETWORK_HANDOFF.getNumber(), R.string.threat_type_network);
            put(threat_type.STAGEFRIGHT_EXPLOIT.getNumber(), R.string.threat_type_host);
            put(threat_type.MEDIASERVER_ANOMALY.getNumber(), R.string.threat_type_host);
            put(threat_type.ROGUE_ACCESS_POINT.getNumber(), R.string.threat_type_network);
            put(threat_type.ROGUE_ACCESS_POINT_NEARBY.getNumber(), R.string.threat_type_network);
            put(threat_type.DEVICE_ROOTED.getNumber(), R.string.threat_type_host);
            put(threat_type.STAGEFRIGHT_VULNERABLE.getNumber(), R.string.threat_type_host);
            put(threat_type.VULNERABILITY_MITIGATION.getNumber(), R.string.threat_type_host);
            put(threat_type.DAEMON_ANOMALY.getNumber(), R.string.threat_type_host);
            put(threat_type.USB_DEBUGGING_ON.getNumber(), R.string.threat_type_configuration);
            put(threat_type.DEVELOPER_OPTIONS_ON.getNumber(), R.string.threat_type_configuration);

            // The category comes only from this table and not from the code's name.
            // INTERNAL_NETWORK_ACCESS and SUSPICIOUS_NETWORK_CONNECTION are both listed under host
            // here.
            put(threat_type.INTERNAL_NETWORK_ACCESS.getNumber(), R.string.threat_type_host);

            put(threat_type.ENCRYPTION_NOT_ENABLED.getNumber(), R.string.threat_type_configuration);
            put(threat_type.PASSCODE_NOT_ENABLED.getNumber(), R.string.threat_type_configuration);

            put(threat_type.KERNEL_ANOMALY.getNumber(), R.string.threat_type_host);
            put(threat_type.ANDROID_NOT_UPDATED.getNumber(), R.string.threat_type_host);
            put(threat_type.SELINUX_DISABLED.getNumber(), R.string.threat_type_host);

            put(threat_type.SUSPICIOUS_ROOT_PROCESS.getNumber(), R.string.threat_type_host);
            put(threat_type.SUSPICIOUS_NETWORK_CONNECTION.getNumber(), R.string.threat_type_host);

            put(threat_type.FINGERPRINT_MISMATCH.getNumber(), R.string.threat_type_host);

            put(threat_type.UNSECURED_WIFI_NETWORK.getNumber(), R.string.threat_type_network);

            // CAPTIVE_PORTAL is filed under host in this table, while UNSECURED_WIFI_NETWORK just
            // above is network.
            put(threat_type.CAPTIVE_PORTAL.getNumber(), R.string.threat_type_host);

            put(threat_type.BLUEBORNE_VULNERABLE.getNumber(), R.string.threat_type_host);
        }
    };


    /**
     * Adds a fixed prefix so lines from these lookups can be picked out in the ZLog output. Both
     * public methods log every call, including misses.
     */
    private static void log(String message) {
        ZLog.i("HumanReadableThreat: " + message);
    }

    /**
     * Returns the display name text for a threat code. It uses getText, so any styling in the
     * string resource is kept in the returned CharSequence. It relies on ZDetectionInternal
     * supplying an application context at call time.
     */
    public CharSequence humanReadableThreatName(int type) {
        log("humanReadableThreatName(" + type + ")");
        // SparseIntArray.get returns 0 for a key it does not hold, and generated resource ids are
        // nonzero, so "> 0" is the membership test. For example, IP_SCAN6's number yields
        // R.string.ip_scan and passes the test. A number never put in the table yields 0 and falls
        // through to unknown_event.
        if (threatNames.get(type) > 0) {
            // The table is looked up a second time to fetch the id. This is harmless, because the
            // map is never modified after construction.
            return ZDetectionInternal.getAppContext().getText(threatNames.get(type));
        }
        // The miss is logged before falling back, so unmapped codes show up in the logs even
        // though the caller only sees generic text.
        log("\tType " + type + " is not found in the names table");

        // Fallback for any code without an entry, including negative or out-of-range numbers.
        // Callers always get text back and never get null or an exception from the table itself.
        return ZDetectionInternal.getAppContext().getText(R.string.unknown_event);
    }

    /**
     * Returns the category label for a threat code. It follows the same pattern as
     * humanReadableThreatName, but reads threatTypeNames and uses threat_type_unknown as its
     * fallback.
     */
    public CharSequence humanReadableThreatType(int type) {
        log("humanReadableThreatType(" + type + ")");

        // Same membership test as the name lookup: a result of 0 means the code has no category
        // entry. For example, ARP_SCAN's number gives R.string.threat_type_network, and
        // DNS_CHANGE's gives R.string.threat_type_configuration.
        if (threatTypeNames.get(type) > 0) {
            return ZDetectionInternal.getAppContext().getText(threatTypeNames.get(type));
        }
        // Logged separately from the name-table miss, so a code present in only one table can be
        // spotted by which message appears.
        log("\tType " + type + " is not found in the threat type table");

        // Category fallback. It is independent of the name lookup, so a code can get a real name
        // together with this unknown category, or the reverse.
        return ZDetectionInternal.getAppContext().getText(R.string.threat_type_unknown);
    }
}
