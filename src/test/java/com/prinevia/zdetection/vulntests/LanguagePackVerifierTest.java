/*
 * Serves language packs from a local server built from the stubs directory and points
 * LanguagePackVerifier at it. It then checks that a pack changed over plain HTTP is reported as a
 * hash mismatch. For the test, the default SSLContext is replaced with one that accepts any server
 * certificate. It is restored in finally, so other tests see the old default.
 */
package com.prinevia.zdetection.vulntests;

import static org.junit.Assert.assertEquals;

import com.pellera.antivirus.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// SunJSSE cannot set up its EC groups with Robolectric's Conscrypt provider in front.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class LanguagePackVerifierTest {

    @Test
    public void tamperedPackIsToldFromTheGoodOne() throws Exception {
        String url = Host.standIn("stubs/languagepacks/LanguagePackServer.java", "stubs/languagepacks");
        LanguagePackVerifier.host = url.substring("http://".length());
        SSLContext previous = SSLContext.getDefault();
        SSLContext trustStandIn = SSLContext.getInstance("TLS", "SunJSSE");
        // Both check methods return without throwing and getAcceptedIssuers is empty, so any
        // certificate chain from the local server is accepted.
        trustStandIn.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLContext.setDefault(trustStandIn);
        // The assertions run inside try, so the previous default context is restored even when one
        // of them fails.
        try {
            LanguagePackVerifier.CheckResult result = LanguagePackVerifier.checkSamsung();
            assertEquals(LanguagePackVerifier.CheckResult.CheckStatus.HASH_MISMATCH, result.status);
            // de_DE was swapped on plain HTTP; en_US arrived as published.
            assertEquals(1, result.differences.size());
            // The bytes downloaded for the one differing entry must equal the plain de_DE file on
            // disk.
            assertEquals(new String(Files.readAllBytes(Paths.get("stubs/languagepacks/plain/de_DE"))),
                    new String(LanguagePackVerifier.downloadTamperedArchive(result.differences)));
        } finally {
            SSLContext.setDefault(previous);
        }
    }
}
