/*
 * Checks a batch of APK files against a remote server and reports each one the server flags as
 * malicious. run calls queryServer, which builds a hash array from the files and posts it as JSON
 * with an auth token. It then parses the JSON array reply and maps each flagged hash back to its
 * file through findFileByHash. Success ends with onAppsScanned for the whole batch size. Any
 * exception, including a non-200 reply, goes to onError instead.
 */
package com.prinevia.zdetection.scan;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.PackageUtils;
import com.prinevia.zdetection.utils.ZLog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

class RemoteScanRunnable implements Runnable {

	private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(5);
	
	private String serverUrl;
	private List<ScanFile> files;
	private ScanCallback callback;

	RemoteScanRunnable(String serverUrl, List<ScanFile> files, ScanCallback callback) {
		this.serverUrl = serverUrl;
		this.files = files;
		this.callback = callback;
	}

	/**
	 * Collects the hash of each file that has one, so the array can be shorter than files. An
	 * empty result makes queryServer return without contacting the server.
	 */
	private org.json.JSONArray buildHashArray() {

		log("getHashJsonArray()");
				
		org.json.JSONArray hashArray = new org.json.JSONArray();

		for (int i = 0; i < files.size(); i++) {

			ScanFile file = files.get(i);

			if (null != file.getHash()) {
				hashArray.put(file.getHash());
			} else {
				log("\tSkipping malware scan for app md5 is null: " + file);
			}
		}

		return hashArray;
	}

	private static void log(String msg) {
		ZLog.i("RunnableRemoteScan: " + msg);
	}

	private ScanFile findFileByHash(String hash) {
		for (ScanFile f : files) {
			// files whose hash could not be computed were never sent
			if (f.getHash() != null && f.getHash().equals(hash))
				return f;
		}
		return null;
	}

	private void queryServer() throws Exception {

		log("Checking server for malware: totalApps=" + files.size());

		org.json.JSONArray hashArray = buildHashArray();
		
		if (hashArray.length() == 0) {
			log("\tNo hashes to send to server in this batch.");
			return;
		}

		HttpURLConnection conn = null;
		
		try {

			// Create connection
			PinnedCertStore pinnedCertStore = PinnedCertStore.getInstance();

			URL url = new URL(serverUrl);

			conn = (HttpURLConnection) url.openConnection();
			// A plain http:// setting (the local stand-in) has no TLS to configure.
			if (conn instanceof HttpsURLConnection)
				((HttpsURLConnection) conn).setSSLSocketFactory(pinnedCertStore.getContext().getSocketFactory());


			// Both timeouts are five minutes, cast to int milliseconds (300000).
			conn.setReadTimeout((int) timeoutMillis);
			conn.setConnectTimeout((int) timeoutMillis);
			
			conn.setRequestMethod("POST");
			conn.setDoInput(true);

			conn.setDoOutput(true);

			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");

			conn.setRequestProperty("Authorization", "Token " + ZcloudRunnerService.getAuthToken(ZDetectionInternal.getAppContext()));

			// Send request
			OutputStream os = conn.getOutputStream();

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

			org.json.JSONObject jsonObj = new org.json.JSONObject();
			// The request body has the form {"hashes": [...]}.
			jsonObj.put("hashes", hashArray);

			log("Sending Malware JSON to server" + jsonObj.toString(1));

			writer.write(jsonObj.toString());
			writer.flush();

			writer.close();
			os.close();

			// Open(send) the request
			conn.connect();

			// Check response
			int resCode = conn.getResponseCode();
			// Any other code throws below, which run turns into onError rather than onAppsScanned.
			if (resCode == 200) {
				InputStream is = conn.getInputStream();

				int readLength = 0;
				byte[] buffer = new byte[4096];

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				while ((readLength = is.read(buffer)) > 0) {
					baos.write(buffer, 0, readLength);
				}

				// Decoded with the platform default charset. The body must be a JSON array of
				// objects that each hold hash and classification, or JSON parsing throws.
				String responseStr = new String(baos.toByteArray());

				org.json.JSONArray resultsJson = new org.json.JSONArray(responseStr);

				for (int i = 0; i < resultsJson.length(); i++) {

					org.json.JSONObject infoJson = resultsJson.getJSONObject(i);

					log("INFO: " + infoJson.toString());
					String fileHash = infoJson.getString("hash");
					int classification = infoJson.getInt("classification");

					// Only classification 2 is reported as malware.
					if (classification != 2) {
						continue;
					}

					ScanFile file = findFileByHash(fileHash);

					// Hashes the server returns that match no file in this batch are ignored.
					if (file == null)
						continue;

					String packageName = file.getPackageName();

					log(" File: " + file);

					// For every server hit, the malware name is left empty and the risk scale is
					// fixed at 5.
					MaliciousAppInfo maliciousApp= MaliciousAppInfo.newBuilder()
												.setAppName( PackageUtils.getAppLabel(packageName))
												.setAppPath(file.getPath())
												.setMalwareName("")
												.setPackageName(packageName)
												.setApkHash(fileHash)
												.setApkSource( PackageUtils.getApkSource(file) )
												.setAppRiskScale(5)
												.createMaliciousAppInfo();

					
					
					if (null != callback) {
						callback.onMalwareDetected(maliciousApp);
					}
				}
			} else {
				throw new Exception("Invalid server response code - " + conn.getResponseCode());
			}

		} finally {
			if (null != conn)
				conn.disconnect();
		}
	}

	@Override
	public void run() {

		try {
			queryServer();
			// Counts the whole batch, including files skipped for having no hash and the early
			// return when nothing was sent.
			callback.onAppsScanned(files.size());
		} catch (Exception e) {
			log("Exception in server malware scan: " + e);
			log("Calling the onError(" + e + ")");
			callback.onError(e);
		}
	}

}
