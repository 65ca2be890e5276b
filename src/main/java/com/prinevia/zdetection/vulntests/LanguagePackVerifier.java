/*
 * Detects tampering with a language-pack list by downloading the same JSON list from one host over
 * HTTPS and over plain HTTP, then comparing MD5 hashes of the two bodies. fetchJson does the
 * downloads and stores each successfully read HTTPS body in the static cachedHttpsBody, which
 * checkSamsung and hasHttpsCache both read, so a valid HTTPS copy must be cached before the HTTP
 * copy is judged. When the hashes differ, getDifferences lists the HTTP entries whose name has no
 * HTTPS match or whose sha1 differs. downloadTamperedArchive can then fetch the first of their
 * archive URLs that readUrlBytes accepts under a size limit. Failing to get the initial HTTPS copy
 * or a valid HTTP copy ends as OK, not as an error status.
 */
package com.prinevia.zdetection.vulntests;

import com.prinevia.zdetection.utils.ZLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so host and the HTTPS cache are shared by every caller in the process.
 */
public class LanguagePackVerifier {


    // ++ data structures/containers
    public static class CheckResult {
        /**
         * Both constructors start with an empty differences list and a null body and exception;
         * checkSamsung sets body and differences only on the paths where the two hashes differ.
         */
        public CheckResult() {
            status = CheckStatus.OK;
            differences = new ArrayList<String>();
            exception = null;
            body = null;
        }

        CheckResult(CheckStatus checkStatus) {
            status = checkStatus;
            differences = new ArrayList<String>();
            exception = null;
            body = null;
        }

        /**
         * checkSamsung, as shown, assigns only OK or HASH_MISMATCH to a result.
         */
        public enum CheckStatus {
            OK,
            CERTIFICATE_ERROR,
            GENERIC_ERROR,
            HASH_MISMATCH
        }

        public CheckStatus status;
        public ArrayList<String> differences;
        public Exception exception;
        public String body;

    }
    // -- data structures/containers


    // ++ Internal data structures
    static class DownloadResult {
        public enum DownloadStatus {
            OK,
            CERTIFICATE_ERROR,
            GENERIC_ERROR
        }

        public DownloadStatus status;
        public String body;
        public String hash;
        public Exception error;

        @Override
        public String toString() {
            // Example: status OK with no error gives "OK - "; with an error it gives
            // "GENERIC_ERROR -  error=..." with two spaces, because the separator and the error
            // text each carry one.
            return status + " - " + (error == null ? "" : " error=" + error.toString());
        }

        /**
         * Starts as GENERIC_ERROR with an empty body and hash, so fetchJson has to set OK
         * explicitly; a result that is never updated reads as a failure.
         */
        public DownloadResult() {
            this.status = DownloadStatus.GENERIC_ERROR;
            this.body = "";
            this.hash = "";
            this.error = null;
        }
    }
    // -- Internal data structures


    /** The language-pack host, a setting (system property zdetection.languagePackHost). */
    public static String host = System.getProperty("zdetection.languagePackHost", "skslm.swiftkey.net");

    // https cache data content
    private static String cachedHttpsBody = null;


    /**
     * Returns the body with line terminators removed, its MD5 and a status; exceptions become
     * CERTIFICATE_ERROR or GENERIC_ERROR instead of being thrown. With use_cache and an HTTPS url,
     * the cached body is returned without any network access.
     */
    private static DownloadResult fetchJson(String url, boolean use_cache) {
        DownloadResult ret = new DownloadResult();

        boolean is_https = url.startsWith("https://");

        // Both calls in checkSamsung pass false, so this path is not taken there.
        if (use_cache && cachedHttpsBody != null && is_https) {
            ZLog.i("[SWK] Using cached version of the HTTPS body.");
            ret.status = DownloadResult.DownloadStatus.OK;
            ret.body = cachedHttpsBody;
            ret.hash = hexMd5(cachedHttpsBody);
            return ret;
        }

        BufferedReader in = null;

        try {
            ZLog.i("[SWK] Downloading", "url", url);
            InputStream conn_str = null;

            if (is_https) {
                SSLSocketFactory socket_factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();

                // 30 * 1000 = 30000 ms for both the connect and the read timeout, the same on both
                // branches.
                conn.setReadTimeout(30 * 1000);
                conn.setConnectTimeout(30 * 1000);
                conn.setSSLSocketFactory(socket_factory);

                conn_str = conn.getInputStream();
            }
            else {
                // This branch requests the fixed HTTP path built from host and does not use the
                // url argument; only this branch sends the User-Agent and Accept headers.
                String sniff_api_url = "http://" + host + "/samsung/downloads/v1.3-USA/languagePacks.json";
                URLConnection conn = new URL(sniff_api_url).openConnection();
                conn.setRequestProperty("User-Agent", "Dalvik/1.6.0 (Linux; U; Android 4.4.2; SM-G900V Build/KOT49H)");
                conn.setRequestProperty("Accept", "*/*");
                conn.setReadTimeout(30 * 1000);
                conn.setConnectTimeout(30 * 1000);
                conn_str = conn.getInputStream();
            }

            in = new BufferedReader(new InputStreamReader(conn_str));

            String body = "";
            String inputLine = "";

            // readLine drops line terminators, so lines are joined with nothing between them; for
            // example "[\n{...}\n]" becomes "[{...}]". Both copies are read this way, so their
            // hashes stay comparable.
            while ((inputLine = in.readLine()) != null) {
                body = body + inputLine;
            }

            // Any successfully read HTTPS body replaces the cache, even one isValidPackList would
            // reject, and hasHttpsCache then turns false.
            if (is_https) {
                ZLog.i("[SWK] Updating HTTPS_CACHED_BODY");
                cachedHttpsBody = body;
            }

            ret.body = body;
            ret.hash = hexMd5(body);

            ret.status = DownloadResult.DownloadStatus.OK;
        }
        catch (SSLHandshakeException e) {
            ret.status = DownloadResult.DownloadStatus.CERTIFICATE_ERROR;
            ret.error = e;
        }
        catch (Exception e) {
            ret.status = DownloadResult.DownloadStatus.GENERIC_ERROR;
            ret.error = e;
        }
        finally {
            // in stays null if connecting failed, so only an opened reader is closed; a failure
            // while closing does not change ret.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // nothing to do
                }
            }
        }

        return ret;
    }

    // samsung check
    public static CheckResult checkSamsung() {
        // Steps run in order: make sure a valid HTTPS copy is cached, fetch the HTTP copy, then
        // compare hashes. The result stays OK unless the hashes differ and getDifferences finds at
        // least one entry.
        CheckResult result = new CheckResult(CheckResult.CheckStatus.OK);

        ZLog.i("[SWK] Performing Samsung check.");

        // Records whether this call already fetched HTTPS, which decides below whether a second
        // HTTPS fetch is made.
        boolean https_refreshed = false;

        if (!hasHttpsCache()) {
            https_refreshed = true;

            ZLog.i("[SWK] Initializing HTTPS_CACHED_BODY ...");

            // make sure we have a valid https result in cache
            String sniff_api_url = "https://" + host + "/samsung/downloads/v1.3-USA/languagePacks.json";
            DownloadResult https_res = fetchJson(sniff_api_url, false);

            // fetchJson fills the cache only after a successful read, and hasHttpsCache also
            // rejects an empty or malformed list, so both kinds of failure end here.
            if (!hasHttpsCache()) {
                ZLog.w("[SWK] Unable to set HTTPS cache.");
                ZLog.w("[SWK] ", "https_res", https_res);
                // give up here
                return new CheckResult(CheckResult.CheckStatus.OK);
            }
        }

        String http_url = "http://" + host + "/samsung/downloads/v1.3-USA/languagePacks.json";
        String https_url = "https://" + host + "/samsung/downloads/v1.3-USA/languagePacks.json";

        DownloadResult http_res = fetchJson(http_url, false);

        // An HTTP body that is not JSON, is an empty array or has an entry without name or archive
        // is handled like a failed download.
        if (http_res.status == DownloadResult.DownloadStatus.OK && isValidPackList(http_res.body)) {
            // Recomputed from the cache instead of taken from a DownloadResult, because the cache
            // may have been filled during an earlier call.
            String https_hash = hexMd5(cachedHttpsBody);
            String http_hash = http_res.hash;

            if (!https_hash.equals(http_hash)) {
                ZLog.w("[SWK] HTTPS and HTTP hashes mismatch", "http_hash", http_hash, "https_hash", https_hash);

                // https_refreshed means the HTTPS copy was fetched during this call, so a second
                // fetch would not be any fresher.
                if (https_refreshed) {
                    // no need - just downloaded
                    ZLog.i("[SWK] HTTPS version just downloaded, no need for refresh.");
                    result.body = http_res.body;
                    // Hashes can differ while this list is empty: getDifferences matches entries
                    // by name, so a body that only reorders entries yields nothing. A parse error
                    // that stops the scan before any entry is added does the same.
                    result.differences = getDifferences(cachedHttpsBody, http_res.body);
                    // double-check difference is non-zero
                    if (result.differences != null && result.differences.size() > 0) {
                        result.status = CheckResult.CheckStatus.HASH_MISMATCH;
                    }
                    else {
                        ZLog.i("[SWK] Could not compute JSON differences, no threat.");
                        result.status = CheckResult.CheckStatus.OK;
                    }
                }
                else {
                    ZLog.i("[SWK] Refreshing HTTPS version.");
                    // ok we need to re-request the HTTPS version as well
                    DownloadResult https_res = fetchJson(https_url, false);

                    // A refetch that throws leaves the earlier cached body in place, so
                    // hasHttpsCache turns false only when the refetch read a body that is not a
                    // valid list.
                    if (!hasHttpsCache()) {
                        ZLog.w("[SWK] Unable to refresh HTTPS cache.");
                        ZLog.w("[SWK] ", "https_res", https_res);
                        // still no https response; only a certificate error is reported
                        if (https_res.status == DownloadResult.DownloadStatus.CERTIFICATE_ERROR) {
                            ZLog.w("[SWK] CERTIFICATE ERROR!.");
                            result.body = http_res.body;
                            result.differences = getDifferences(cachedHttpsBody, http_res.body);
                            // double-check difference is non-zero
                            if (result.differences != null && result.differences.size() > 0) {
                                result.status = CheckResult.CheckStatus.HASH_MISMATCH;
                            }
                            else {
                                ZLog.i("[SWK] Could not compute JSON differences, no threat.");
                                result.status = CheckResult.CheckStatus.OK;
                            }
                        }
                        else {
                            // Any other outcome of a failed refresh is reported as OK.
                            result = new CheckResult(CheckResult.CheckStatus.OK);
                        }
                    }
                    else {
                        // When the refetch ended in an exception, this hashes the same earlier
                        // cached body again.
                        String new_https_hash = hexMd5(cachedHttpsBody);

                        // Equal hashes leave result at the OK it was created with.
                        if (!new_https_hash.equals(http_res.hash)) {
                            // hashes still differ after the refresh
                            result.body = http_res.body;
                            result.differences = getDifferences(cachedHttpsBody, http_res.body);
                            // double-check difference is non-zero
                            if (result.differences != null && result.differences.size() > 0) {
                                result.status = CheckResult.CheckStatus.HASH_MISMATCH;
                            }
                            else {
                                ZLog.i("[SWK] Could not compute JSON differences, no threat.");
                                result.status = CheckResult.CheckStatus.OK;
                            }
                        }
                    }
                }
            }
        }
        else {
            // something is wrong with the HTTP response itself, exit silently
            ZLog.w("[SWK] Unable to download a valid HTTP version.");
            ZLog.w("[SWK] ", "http_res", http_res);
            // Discards any state set above and reports OK.
            result = new CheckResult(CheckResult.CheckStatus.OK);
        }

        return result;
    }

    /**
     * Returns 32 lowercase hex characters, or "" when hashing fails, for example on a null text.
     * Bytes are taken in the platform default charset.
     */
    private static String hexMd5(final String text) {
        String ret = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());

            byte digest[] = md.digest();
            // convert the bytes to hex format

            StringBuffer hexString = new StringBuffer();
            for (byte b : digest) {
                // Two hex digits per digest byte: 0xFF & b turns byte -1 into 255, printed "ff",
                // and byte 5 into "05".
                hexString.append(String.format("%02x", 0xFF & b));
            }

            ret = hexString.toString();
        }
        catch (Exception e) {
            ZLog.errorException("Error in hexMd5", e);
        }

        return ret;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static ArrayList<String> getDifferences(final String httpsBody, final String httpBody) {
        // Collects httpBody entries, in their string form, that have no match in httpsBody or whose
        // "sha1" values differ. Any exception ends the scan and returns what was collected so far;
        // null or malformed input gives an empty or partial list.
        ArrayList<String> differences = new ArrayList<String>();

        try {
            JSONArray httpsEntries = new JSONArray(httpsBody);
            JSONArray httpEntries = new JSONArray(httpBody);

            for (int i = 0; i < httpEntries.length(); i++) {
                JSONObject httpEntry = httpEntries.getJSONObject(i);

                JSONObject matchingHttpsEntry = null;
                String name = "";

                if (httpEntry.has("name")) {
                    name = httpEntry.getString("name");

                    // Stops at the first match, so duplicate names in httpsBody resolve to the
                    // earliest entry.
                    for (int j = 0; j < httpsEntries.length() && matchingHttpsEntry == null; j++) {
                        // HTTPS entries without a name count as "", so they can only match an HTTP
                        // entry whose name is itself the empty string.
                        String httpsName = httpsEntries.getJSONObject(j).has("name") ? httpsEntries.getJSONObject(j).getString("name") : "";

                        if (name.equals(httpsName)) {
                            matchingHttpsEntry = httpsEntries.getJSONObject(j);
                        }
                    }
                }

                // When no match is found, including when name stays "", the entry is reported.
                if (matchingHttpsEntry != null) {
                    // A matched entry without a "sha1" key throws here, which ends the scan
                    // through the catch below.
                    String httpSha1 = httpEntry.getString("sha1");
                    String httpsSha1 = matchingHttpsEntry.getString("sha1");

                    if (!httpSha1.equals(httpsSha1)) {
                        differences.add(httpEntry.toString());
                    }
                }
                else {
                    differences.add(httpEntry.toString());
                }
            }
        }
        catch (Exception e) {
            ZLog.errorException("Error in getDifferences", e);
        }

        return differences;
    }

    /**
     * Reads only when the declared content length is positive and at most the limit; otherwise it
     * returns null without reading. A missing length (-1) or zero is skipped. The loop reads to
     * end of stream, whatever the declared length says, but returns null once more than the
     * limit has arrived. The stream is closed in every case.
     */
    public static byte[] readUrlBytes(URL url, int limitDownloadSizeInBytes) throws IOException {
        // The connection and its stream are opened before the try, so failures there propagate as
        // IOException.
        URLConnection connection = url.openConnection();
        InputStream is = connection.getInputStream();
        try {
            int len = connection.getContentLength();

            if (len > 0 && len <= limitDownloadSizeInBytes) {
                // Sized to the declared length as a first guess; the buffer grows if more data
                // arrives.
                ByteArrayOutputStream bo = new ByteArrayOutputStream(len);

                byte[] buf = new byte[512];

                while (true) {
                    int bytesRead = is.read(buf);
                    if (bytesRead == -1) break;
                    bo.write(buf, 0, bytesRead);
                    // Checked after every read of up to 512 bytes, so at most one chunk beyond the
                    // limit is buffered before giving up.
                    if (bo.size() > limitDownloadSizeInBytes) return null;
                }

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                // afterwards.
                bo.close();
                return bo.toByteArray();
            }
            else {
                ZLog.i("[SWK] Skipping url", "content-length", len);
            }

            return null;
        } finally {
            is.close();
        }
    }

    /**
     * Tries the difference entries in order and returns the bytes of the first archive URL that
     * readUrlBytes accepts. Entries without "archive", unparsable JSON and failed downloads are
     * logged or skipped, and the next entry is tried. Returns null for an empty list or when
     * nothing succeeds; differences must not be null, because size() is called outside the try.
     */
    public static byte[] downloadTamperedArchive(ArrayList<String> differences) {
        byte[] ret = null;

        ZLog.i("[SWK] Downloading tampered file", "attempting from tampered JSON nodes", differences.size());

        for (String node : differences) {
            try {
                JSONObject entry = new JSONObject(node);

                if (entry.has("archive")) {
                    String archive_url = entry.getString("archive");

                    ZLog.i("[SWK] Downloading", "archive_url", archive_url);
                    URL u = new URL(archive_url);
                    // 3 * 1024 * 1024 = 3145728 bytes; readUrlBytes skips responses that declare
                    // more than this or declare no length.
                    final int MAX_ACCEPTABLE_DOWNLOAD_SIZE = 3 * (1024 * 1024);
                    byte[] bytes = readUrlBytes(u, MAX_ACCEPTABLE_DOWNLOAD_SIZE);

                    if (bytes != null) {
                        ZLog.i("[SWK] Returning buffer", "bytes", bytes.length);
                        ret = bytes;
                        break;
                    }
                }
            }
            catch (Exception e) {
                ZLog.errorException("Error in tampered contents", e);
            }
        }

        if (ret == null) {
            ZLog.w("[SWK] No valid URLs found to return.");
        }

        return ret;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static boolean hasHttpsCache() {
        // True only when the cache holds a body that also passes isValidPackList.
        boolean valid = cachedHttpsBody != null;

        if (valid) {
            // try if valid too
            valid = isValidPackList(cachedHttpsBody);
        }

        return valid;
    }

    private static boolean isValidPackList(String text) {
        boolean success = false;

        try {
            JSONArray entries = new JSONArray(text);

            // An empty array is invalid; an entry lacking name or archive also fails, and the loop
            // stops at the first such entry.
            success = entries.length() != 0;

            for (int i = 0; success && i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);

                if (!entry.has("name") || !entry.has("archive")) {
                    success = false;
                }
            }
        }
        catch (Exception e) {
            // Non-array text, a null text and a non-object element all end up here.
            success = false;
        }

        return success;
    }

}
