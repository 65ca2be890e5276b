package com.prinevia.zips.stub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.cloud.proto.CloudProtocol;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine's own work, called only by the libzcloud stand-in
 * (stubs/zcloud/native/zcloud.c): the protobuf side of events and APK scans, the lists and the
 * counters. The lists are the files "zblb.zdb.bin" (the ZBLB database, shipped as the asset
 * zdetection/zblb.zdb.bin) and "whitelist" in the engine's local path, one entry a line: a path, a
 * package key or a SHA-256, optionally followed by a malware name.
 */
final class EngineBridge {
    private static final String BLACKLIST = "zblb.zdb.bin";
    // [network, apps, device][low, medium, high]; a counter type is a mask of these levels.
    private static final long[][] counters = new long[3][3];

    /**
     * A zips THREAT_DETECTED event, and each blacklisted APK of a scan-application event, becomes
     * a report-attack event for Zcloud.runnerEvent.
     */
    static byte[][] onEvent(byte[] data, String localPath) throws Exception {
        List<byte[]> reports = new ArrayList<>();
        CloudProtocol.Event event;
        try {
            event = CloudProtocol.Event.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            return new byte[0][];
        }
        CloudProtocol.EventHeader header = event.getHeader();
        if (header.getType() == CloudProtocol.EventType.ZIPS_EVENT
                && header.getZipsEventName() == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED) {
            ZipsZcloud.zEventThreatDetected detected = event.getZipsEvent().getThreatDetected();
            ZipsInternal.ThreatInformation.Builder info = ZipsInternal.ThreatInformation.newBuilder()
                    .setType(detected.getType());
            ZipsZcloud.zEventThreatDetected.zNetworkAttack network = detected.getNetworkThreat();
            if (detected.hasNetworkThreat()) {
                info.setAttackerIp(network.getAttackerIp()).setAttackerMac(network.getAttackerMac())
                        .setGatewayIp(network.getGwIp()).setGatewayMac(network.getGwMac());
            }
            if (detected.hasProxyConf()) {
                info.setAttackerHost(detected.getProxyConf().getIpAfter());
            }
            if (detected.hasRogueAccessPoint()) {
                info.setSsid(detected.getRogueAccessPoint().getSSID()).setBssid(detected.getRogueAccessPoint().getBSSID());
            }
            if (detected.getType() == ZipsZcloud.threat_type.APK_SUSPECTED) {
                // a suspected APK without a scanned file: the app that raised it
                info.setPackageName(ZDetectionInternal.getAppContext().getPackageName()).setMalwareSource("INSTALLED");
            }
            boolean onNetwork = detected.hasNetworkThreat() || detected.hasProxyConf() || detected.hasRogueAccessPoint();
            count(onNetwork ? 0 : detected.getType() == ZipsZcloud.threat_type.APK_SUSPECTED ? 1 : 2, true);
            reports.add(report(info));
        } else if (header.getType() == CloudProtocol.EventType.ZIPS_INTERNAL_EVENT
                && header.getZipsInternalEventName() == ZipsInternal.zips_event_names.EVENT_SCAN_APPLICATION) {
            for (String apk : event.getZipsInternalEvent().getActionScanApplication().getApksListList()) {
                ZipsInternal.ApkInformation scan = scan(apk, localPath);
                if (scan.getIsMalware()) {
                    reports.add(report(apkThreat(apk, scan)));
                }
            }
        }
        return reports.toArray(new byte[0][]);
    }

    static byte[] scanApk(String path, String localPath) throws Exception {
        return scan(path, localPath).toByteArray();
    }

    static boolean isListed(String localPath, String list, String path) throws Exception {
        return path != null && listEntry(localPath, list, path, null) != null;
    }

    static long counter(int kind, int type) {
        synchronized (counters) {
            long total = 0;
            for (int level = 0; level < 3; level++) {
                if ((type & (1 << level)) != 0) {
                    total += counters[kind][level];
                }
            }
            return total;
        }
    }

    private static void count(int kind, boolean threat) {
        synchronized (counters) {
            counters[kind][threat ? 2 : 0]++;
        }
    }

    /** Malware when on the blacklist and not on the whitelist. */
    private static ZipsInternal.ApkInformation scan(String path, String localPath) throws Exception {
        String hash = sha256(path);
        String[] entry = listEntry(localPath, BLACKLIST, path, hash);
        boolean malware = entry != null && listEntry(localPath, "whitelist", path, hash) == null;
        count(1, malware);
        return ZipsInternal.ApkInformation.newBuilder()
                .setIsMalware(malware)
                .setMalwareName(malware && entry.length > 1 ? entry[1] : "")
                .setApkHash(hash)
                .setApplicationRiskScale(malware ? 5 : 0)
                .build();
    }

    /** An installed APK is reported by its package; any other APK as downloaded. */
    private static ZipsInternal.ThreatInformation.Builder apkThreat(String apk, ZipsInternal.ApkInformation scan) {
        Context context = ZDetectionInternal.getAppContext();
        String packageName = "";
        String source = "DOWNLOADED";
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            if (apk.equals(app.sourceDir) || apk.equals(app.publicSourceDir)) {
                packageName = app.packageName;
                source = "INSTALLED";
            }
        }
        PackageInfo archive = packageName.isEmpty() ? context.getPackageManager().getPackageArchiveInfo(apk, 0) : null;
        if (archive != null) {
            packageName = archive.packageName;
        }
        return ZipsInternal.ThreatInformation.newBuilder()
                .setType(ZipsZcloud.threat_type.APK_SUSPECTED)
                .setPackageName(packageName)
                .setFilePath(apk)
                .setMalwarePath(apk)
                .setMalwareSource(source)
                .setMalwareName(scan.getMalwareName())
                .setMalwareHash(scan.getApkHash())
                .setDetectedLocally(true);
    }

    private static byte[] report(ZipsInternal.ThreatInformation.Builder info) {
        info.setAttackTime(System.currentTimeMillis()).addResponses(ZipsZcloud.response_type.ALERT_USER);
        return event(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK, ZipsInternal.zIPSEvent.newBuilder()
                .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder().setAttackInformation(info)));
    }

    /** The native-state event that says detection no longer runs. */
    static byte[][] stopped() {
        return new byte[][]{event(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE, ZipsInternal.zIPSEvent.newBuilder()
                .setActionUpdateNativeState(ZipsInternal.zEventUpdateNativeState.newBuilder()
                        .setState(ZipsInternal.NativeState.DETECTION_ENGINE_NOT_RUNNING)))};
    }

    private static byte[] event(ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent.Builder event) {
        return CloudProtocol.Event.newBuilder()
                .setHeader(CloudProtocol.EventHeader.newBuilder()
                        .setType(CloudProtocol.EventType.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(name))
                .setZipsInternalEvent(event)
                .build().toByteArray();
    }

    /**
     * The list line naming the path, its file's SHA-256 (hash, worked out here when null) or, for a
     * package key, the key itself.
     */
    private static String[] listEntry(String localPath, String list, String path, String hash) throws Exception {
        File file = new File(localPath, list);
        if (!file.isFile()) {
            return null;
        }
        if (hash == null) {
            hash = sha256(path);
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] entry = line.trim().split("\\s+", 2);
            if (!entry[0].isEmpty() && (entry[0].equals(path) || entry[0].equalsIgnoreCase(hash))) {
                return entry;
            }
        }
        return null;
    }

    /** Hex SHA-256 of the file's bytes, or "" when it cannot be read. */
    private static String sha256(String path) {
        File file = new File(path);
        return file.isFile() ? Sha256.convertToHex(Sha256.sha256(file)) : "";
    }
}
