/*
 * Scans one APK file by posting an application-scan event that carries its path and a timestamp.
 * It then reports one scanned app to the callback.
 */
package com.prinevia.zdetection.scan;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.concurrent.TimeUnit;

class LocalScanRunnable implements Runnable {

	private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(3);

	private ScanFile file;
	private ScanCallback callback;

	LocalScanRunnable(ScanFile file, ScanCallback callback) {
		this.file = file;
		this.callback = callback;
	}

	private static void log(String msg) {
		ZLog.i("RunnableZBLBScan: " + msg);
	}

	@Override
	public void run() {
		log("run(): " + file.getPath());

		ZipsInternal.zEventScanApplication.Builder scan = ZipsInternal.zEventScanApplication.newBuilder();

		scan.setTimestamp( System.currentTimeMillis() );
		
		// Only an existing file produces an event.
		if (file.exists()) {
			scan.addApksList(file.getPath());
			
			ZipsInternal.zIPSEvent event = ZipsInternal.zIPSEvent.newBuilder()
					.setActionScanApplication(scan)
					.build();
					
			Zcloud.notifyZipsEvent(ZipsInternal.zips_event_names.EVENT_SCAN_APPLICATION, event);

		}

		// Runs even when the file is missing, so a missing file still counts as one scanned app.
		callback.onAppsScanned(1);

	}

}
