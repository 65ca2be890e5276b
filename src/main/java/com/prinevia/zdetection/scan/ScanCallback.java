package com.prinevia.zdetection.scan;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;

/**
 * What one engine run reports back to its scan: files done, malware found, or a failure.
 */
interface ScanCallback {

	void onAppsScanned(int count);

	void onMalwareDetected(MaliciousAppInfo app);

	void onError(Exception e);
}
