/*
 * Answers the cloud's version-data event by describing this app and the SDK files stored with it.
 * buildVersionFiles fills a VersionData with fixed OS and build fields, the host package's
 * identity and version, two optional ids from ZipsStatistics, and a SHA-256 for each file matched
 * under the app's files directory. handle wraps that in a zIPSCommand and sends it through
 * Zcloud.notifyZipsCommand. Nothing from the incoming event is read, so every reply reflects only
 * the current state of the device.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.commandhandler.CommandHandler;
import com.prinevia.zdetection.utils.FileSearcher;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.io.File;

/**
 * The event handler to handle {@code EVENT_GET_VERSION_DATA} from the <em>Cloud</em>.
 */
public class GetVersionDataEventHandler implements CommandHandler {

    /**
     * Names that FileSearcher matches under getFilesDir(): two exact library names and two
     * wildcard extensions. Each match becomes one VersionFile entry carrying its hex hash.
     */
    private static final String[] FILE_PATTERNS = new String[]{
            "libzdetection_engine.so",
            "libzcollector_engine.so",
            "*.zee9",
            "*.bin"
    };

    private ZipsInternal.zCommandGetVersionFiles buildVersionFiles(Context context) {
        ZipsInternal.VersionData.Builder versionData = ZipsInternal.VersionData.newBuilder();

        //Currently these values are hard-coded

        versionData.setOsType(ZipsInternal.OS.ANDROID_DEVICE);
        versionData.setArchitecture(ZipsInternal.DeviceArchitecture.ARMv7R);
        versionData.setVersion("5095");
        versionData.setVersionDistribution("4.2.1");
        ZipsInternal.VersionData.OSVersion.Builder osVersion = ZipsInternal.VersionData.OSVersion.newBuilder();
        osVersion.setAndroidOs(ZipsInternal.VersionData.AndroidOSVersion.ABOVE_4_0);
        versionData.setOsVersion(osVersion);

        // The fixed fields above are set before this block, so they are present even when a
        // package lookup here throws. A failure partway through keeps the fields already set and
        // skips the later ones.
        try {
            versionData.setApplicationBundleId(context.getPackageName());
            versionData.setApplicationDisplayName(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            versionData.setApplicationVersionNumber(Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
            versionData.setApplicationVersionDistribution(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

            // The optional fields are set only when the statistic exists, because a protobuf
            // setter rejects null.
            if (ZipsStatistics.getStat("applicationConnectionId") != null) {
                versionData.setApplicationConnectionId(ZipsStatistics.getStat("applicationConnectionId"));
            }

            if (ZipsStatistics.getStat("ziap_user_name") != null) {
                versionData.setApplicationUserName(ZipsStatistics.getStat("ziap_user_name"));
            }
        } catch (Exception e) {
            ZLog.errorException("Error fetching application details", e);
        }

        FileSearcher fs = new FileSearcher(context.getFilesDir(), FILE_PATTERNS);
        for (File file : fs.search()) {
            String name = file.getName();
            String hash = Sha256.convertToHex(Sha256.sha256(file));
            logVersion("Adding version: name=" + name + " hash=" + hash);
            versionData.addFiles(ZipsInternal.VersionData.VersionFile.newBuilder()
                    .setHash(hash)
                    .setName(name)
                    .build());
        }

        ZipsInternal.zCommandGetVersionFiles.Builder builder = ZipsInternal.zCommandGetVersionFiles.newBuilder();
        // The timestamp is the wall-clock time in milliseconds when the reply is built, not the
        // time of the triggering event.
        builder.setTimestamp(System.currentTimeMillis());
        builder.setVersionData(versionData);

        return builder.build();
    }

    private static void logVersion(String message) {
        ZLog.i("GetVersionData: " + message);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_VERSION_DATA;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent carrier, String connectionToken) {
        ZLog.i("Running command: Get version data");
        // The reply is built on the calling thread, so file hashing and package lookups finish
        // before the reply is sent.
        ZipsInternal.zCommandGetVersionFiles responseVersion = buildVersionFiles(context);
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_VERSION_DATA,
                ZipsInternal.zIPSCommand.newBuilder().setResponseGetVersionFiles(responseVersion).build());
    }
}
