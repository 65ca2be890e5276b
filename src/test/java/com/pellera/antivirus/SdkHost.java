package com.pellera.antivirus;

import com.pellera.antivirus.database.AntiVirusDatabase;
import com.pellera.antivirus.service.ScanService;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;

import java.lang.reflect.Field;
import java.util.List;

/** The host's part for the app's services, and the reset of the process-wide state between tests. */
final class SdkHost {

    private SdkHost() {
    }

    /** Creates ScanService as Android would on startService and lets it run; the SDK's service follows. */
    static ScanService startScanService() {
        Host.startProviders();
        ScanService service = Host.service(ScanService.class);
        service.startZiap();
        Host.service(ZcloudRunnerService.class);
        return service;
    }

    /** A new process each test: the SDK's statics and the database singleton outlive the Application. */
    static void reset() throws Exception {
        ZDetectionInternal.stopAllDetection();
        Field filters = ZDetectionInternal.class.getDeclaredField("callbackFilters");
        filters.setAccessible(true);
        ((List<?>) filters.get(null)).clear();
        AntiVirusDatabase.destroyInstance();
    }
}
