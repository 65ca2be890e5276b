package com.prinevia.zdetection;

public final class R {
	public static final class array {
		public static final int dangerzone_modes = 0x7f030000;
	}

	public static final class id {
		public static final int apk_install_notification_id = 0x7f09001f;
		public static final int auto = 0x7f090027;
		public static final int none = 0x7f090078;
		public static final int zdetection_notification_id = 0x7f0900e7;
	}

	public static final class layout {
		public static final int permissioncheck = 0x7f0b003f;
	}

	public static final class string {
		public static final int abnormal_process_activity = 0x7f0e001f;
		public static final int about_zips = 0x7f0e0020;
		public static final int access_point_change = 0x7f0e0021;
		public static final int alert_abnormal_process_activity = 0x7f0e0025;
		public static final int alert_access_point_change = 0x7f0e0026;
		public static final int alert_android_not_updated = 0x7f0e0027;
		public static final int alert_blueborne = 0x7f0e0028;
		public static final int alert_captive_portal = 0x7f0e0029;
		public static final int alert_daemon_anomaly = 0x7f0e002a;
		public static final int alert_developer_mode = 0x7f0e002b;
		public static final int alert_developer_mode_on = 0x7f0e002c;
		public static final int alert_dns_change = 0x7f0e002d;
		public static final int alert_encryption_not_enabled = 0x7f0e002e;
		public static final int alert_eop = 0x7f0e002f;
		public static final int alert_fake_ssl = 0x7f0e0030;
		public static final int alert_file_system_changed = 0x7f0e0031;
		public static final int alert_fingerprint_mismatch = 0x7f0e0032;
		public static final int alert_gateway_changed = 0x7f0e0033;
		public static final int alert_internal_network_access = 0x7f0e0034;
		public static final int alert_jailbroken = 0x7f0e0035;
		public static final int alert_kernel_anomaly = 0x7f0e0036;
		public static final int alert_malicious_app = 0x7f0e0037;
		public static final int alert_malicious_app_downloaded = 0x7f0e0038;
		public static final int alert_malicious_website = 0x7f0e0039;
		public static final int alert_mitm = 0x7f0e003a;
		public static final int alert_network_handoff = 0x7f0e003b;
		public static final int alert_passcode_not_enabled = 0x7f0e003c;
		public static final int alert_proxy_change = 0x7f0e003d;
		public static final int alert_rogue_access_point = 0x7f0e003e;
		public static final int alert_rogue_access_point_nearby = 0x7f0e003f;
		public static final int alert_scan = 0x7f0e0040;
		public static final int alert_stagefright_vulnerable = 0x7f0e0041;
		public static final int alert_suspicious_network_connection = 0x7f0e0042;
		public static final int alert_suspicious_root_process = 0x7f0e0043;
		public static final int alert_system_tampering = 0x7f0e0044;
		public static final int alert_unknown_sources = 0x7f0e0045;
		public static final int alert_unsecured_wifi_network = 0x7f0e0046;
		public static final int alert_usb_debugging_on = 0x7f0e0047;
		public static final int arp_mitm = 0x7f0e004a;
		public static final int arp_scan = 0x7f0e004b;
		public static final int blueborne = 0x7f0e004c;
		public static final int captive_portal = 0x7f0e004e;
		public static final int daemon_anomaly = 0x7f0e0051;
		public static final int detail_abnormal_process_activity = 0x7f0e0052;
		public static final int detail_access_point_change = 0x7f0e0053;
		public static final int detail_blueborne = 0x7f0e0054;
		public static final int detail_captive_portal = 0x7f0e0055;
		public static final int detail_daemon_anomaly = 0x7f0e0056;
		public static final int detail_dns_change = 0x7f0e0057;
		public static final int detail_eop = 0x7f0e0058;
		public static final int detail_fake_ssl = 0x7f0e0059;
		public static final int detail_file_system_changed = 0x7f0e005a;
		public static final int detail_fingerprint_mismatch = 0x7f0e005b;
		public static final int detail_gateway_changed = 0x7f0e005c;
		public static final int detail_internal_network_access = 0x7f0e005d;
		public static final int detail_jailbreak = 0x7f0e005e;
		public static final int detail_kernel_anomaly = 0x7f0e005f;
		public static final int detail_malicious_app = 0x7f0e0060;
		public static final int detail_malicious_website = 0x7f0e0061;
		public static final int detail_mitm = 0x7f0e0062;
		public static final int detail_network_handoff = 0x7f0e0063;
		public static final int detail_proxy_change = 0x7f0e0064;
		public static final int detail_rogue_access_point = 0x7f0e0065;
		public static final int detail_rogue_access_point_nearby = 0x7f0e0066;
		public static final int detail_suspicious_network_connection = 0x7f0e0067;
		public static final int detail_suspicious_root_process = 0x7f0e0068;
		public static final int detail_system_tampering = 0x7f0e0069;
		public static final int detail_unsecured_wifi_network = 0x7f0e006a;
		public static final int detail_wifi_scan = 0x7f0e006b;
		public static final int developer_mode_on = 0x7f0e006c;
		public static final int development_acceptor = 0x7f0e006d;
		public static final int device_rooted = 0x7f0e006e;
		public static final int dns_changed = 0x7f0e006f;
		public static final int dz_high_mode = 0x7f0e0070;
		public static final int dz_normal_mode = 0x7f0e0071;
		public static final int dz_paranoid_mode = 0x7f0e0072;
		public static final int elevation_of_privileges = 0x7f0e0073;
		public static final int email_suspected = 0x7f0e0074;
		public static final int encryption_not_enabled = 0x7f0e0075;
		public static final int file_suspected = 0x7f0e007a;
		public static final int file_system_change = 0x7f0e007b;
		public static final int fingerprint_mismatch = 0x7f0e007c;
		public static final int gateway_change = 0x7f0e007d;
		public static final int icmp_redir_mitm = 0x7f0e007e;
		public static final int internal_network_access = 0x7f0e007f;
		public static final int ip_scan = 0x7f0e0081;
		public static final int kernel_anomaly = 0x7f0e0084;
		public static final int malicious_app = 0x7f0e0086;
		public static final int malicious_website = 0x7f0e0087;
		public static final int mediaserver_anomaly = 0x7f0e0088;
		public static final int network_handoff = 0x7f0e0089;
		public static final int network_threat = 0x7f0e008a;
		public static final int passcode_not_enabled = 0x7f0e008c;
		public static final int proxy_change = 0x7f0e0095;
		public static final int release_acceptor = 0x7f0e0096;
		public static final int rogue_access_point = 0x7f0e0097;
		public static final int rogue_access_point_nearby = 0x7f0e0098;
		public static final int selinux_disabled = 0x7f0e009c;
		public static final int sms_configuration_changed = 0x7f0e009d;
		public static final int ssl_mitm = 0x7f0e009e;
		public static final int ssl_strip = 0x7f0e009f;
		public static final int stagefright_exploit = 0x7f0e00a0;
		public static final int stagefright_vulnerability = 0x7f0e00a1;
		public static final int staging_acceptor = 0x7f0e00a2;
		public static final int suspicious_network_connection = 0x7f0e00a4;
		public static final int suspicious_profile = 0x7f0e00a5;
		public static final int suspicious_root_process = 0x7f0e00a6;
		public static final int suspicious_sms = 0x7f0e00a7;
		public static final int system_tampering = 0x7f0e00a8;
		public static final int tcp_scan = 0x7f0e00a9;
		public static final int threat_type_configuration = 0x7f0e00aa;
		public static final int threat_type_host = 0x7f0e00ab;
		public static final int threat_type_network = 0x7f0e00ac;
		public static final int threat_type_unknown = 0x7f0e00ad;
		public static final int threat_type_user_action = 0x7f0e00ae;
		public static final int traffic_tampering = 0x7f0e00b2;
		public static final int udp_scan = 0x7f0e00b4;
		public static final int unknown_event = 0x7f0e00b7;
		public static final int unknown_sources_enabled = 0x7f0e00b8;
		public static final int unsecured_wifi_network = 0x7f0e00b9;
		public static final int untrusted_profile = 0x7f0e00ba;
		public static final int usb_debugging_on = 0x7f0e00bb;
		public static final int vulnerability_mitigation = 0x7f0e00bc;
		public static final int vulnerable_android_version = 0x7f0e00bd;
		public static final int zips_closed_by_user = 0x7f0e00be;
	}

	public static final class style {
		public static final int PermissionCheckTheme = 0x7f0f00b3;
	}
}
