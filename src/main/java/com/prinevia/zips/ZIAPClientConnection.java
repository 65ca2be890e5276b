/*
 * Performs one HTTP or HTTPS request for a caller that passes plain ints and strings, and packs
 * the outcome into a JniHTTPResponse. ziapHTTPSConnection turns the protocol and method ints into
 * the two enums and opens the connection. It installs the socket factory from PinnedCertStore when
 * asked, sends headers and body, then reads the body from the input or error stream. Exceptions
 * are not thrown: their message goes into the response, and on an SSLException the certificates
 * held by the pinned store are added through encodeCertificate. Status and response headers are
 * filled in only after a request that recorded no exception.
 */
package com.prinevia.zips;

import android.util.Base64;

import com.prinevia.config.Version;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class ZIAPClientConnection {

    /**
     * Tag passed to every ZLog call in this class.
     */
    public static final String LOG_TAG = ZIAPClientConnection.class.getSimpleName();

    /**
     * The constant order matters: ziapHTTPSConnection picks a constant with values()[protocolInt],
     * so 0 means HTTP and 1 means HTTPS. Any other int throws an index exception, which the
     * generic handler turns into the response's exception message.
     */
    public enum HTTPProtocol {

        HTTP(0) {
            @Override
            public String toString() {
                // This name is passed as the protocol argument of new URL, so it must be a scheme
                // the URL class accepts.
                return "http";
            }
        },
        HTTPS(1) {
            @Override
            public String toString() {
                return "https";
            }
        };

        /**
         * Equal to the constant's position, but ziapHTTPSConnection selects by position, not by
         * this value.
         */
        private final int value;
        HTTPProtocol(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Each constant's toString gives the exact token passed to setRequestMethod.
     */
    public enum HTTPMethod {
        GET (0) {
            @Override
            public String toString() {
                return "GET";
            }
        },
        POST (1) {
            @Override
            public String toString() {
                return "POST";
            }
        },
        PATCH(2) {
            @Override
            public String toString() {
                return "PATCH";
            }
        },
        PUT(3) {
            @Override
            public String toString() {
                return "PUT";
            }
        },
        CONNECT(4) {
            @Override
            public String toString() {
                return "CONNECT";
            }
        };

        private final int value;
        HTTPMethod(int value) {
            this.value = value;
        }

        /**
         * Maps the caller's int to a method name. Any value outside 0 to 4 falls back to "GET", so
         * 7, for example, produces a GET request rather than an error.
         */
        public static String getMethod(int value) {
            HTTPMethod method = HTTPMethod.GET;

            switch (value) {
                case 0:
                    method = HTTPMethod.GET;
                    break;
                case 1:
                    method = HTTPMethod.POST;
                    break;

                case 2:
                    method = HTTPMethod.PATCH;
                    break;

                case 3:
                    method = HTTPMethod.PUT;
                    break;

                case 4:
                    method = HTTPMethod.CONNECT;
                    break;
                default:
                    method = HTTPMethod.GET;
                    break;
            }

            return method.toString();
        }

        /**
         * Returns the int code that getMethod accepts for this constant.
         */
        public int getIntValue() {
            return value;
        }
    }

    /**
     * @param certificates certificates to encode
     */
    private static byte[] encodeCertificate(X509Certificate[] certificates) {
        // Returns null only for a null array. An empty array yields an empty byte array.
        byte[] encodedChain = null;

        if (certificates == null) {
            ZLog.d(LOG_TAG, "encodeCertificate: cert is null.");
            return encodedChain;
        }

        // Builds one string in which each certificate appears as |issuer[n]| followed by a PEM
        // block. The Base64 text comes from flag 0, which wraps lines and ends with a newline, so
        // the END marker begins its own line.
        StringBuilder chain = new StringBuilder();
        ZLog.d(LOG_TAG, "encodeCertificate: len=" + certificates.length);

        // the index counts only certificates that were encoded successfully
        int i = 0;
        for (X509Certificate certificate : certificates) {
            try {
                byte[] encoded = certificate.getEncoded();
                String encodedCert = new String(Base64.encode(encoded, 0));
                ZLog.d(LOG_TAG, "Cert=" + encodedCert);

                // Example: two certificates give "|<issuer>[0]|-----BEGIN
                // CERTIFICATE-----\n...-----END CERTIFICATE-----|<issuer>[1]|-----BEGIN...", with
                // the bars as the only separators.
                chain.append('|');
                chain.append(certificate.getIssuerX500Principal().toString() + "[" + i + "]");
                chain.append('|');

                chain.append("-----BEGIN CERTIFICATE-----\n");
                chain.append(encodedCert);
                chain.append("-----END CERTIFICATE-----");
                i++;
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.e(LOG_TAG, "Encoding cert Error=" + e);
            }
        }
        // getBytes uses the platform default charset.
        encodedChain = chain.toString().getBytes();

        return encodedChain;
    }

    /**
     * Exceptions during the request are caught, so the returned object is always the one created
     * below. How far the request got decides which of body, status, headers, exception and cert
     * are set. protocolInt must be 0 or 1, methodInt is mapped by getMethod, and each header must
     * look like "Name: Value".
     */
    public static JniHTTPResponse ziapHTTPSConnection(boolean enforceCertChecking, int protocolInt, int port, int methodInt, String serverParam, String host, String[] headers, String body) {

        JniHTTPResponse jniHTTPResponse = new JniHTTPResponse();
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        // Declared outside the try so the SSLException handler can reach it.
        PinnedCertStore certStore = null;

        try {

            HTTPProtocol protocol = HTTPProtocol.values()[protocolInt];

            ZLog.d(LOG_TAG, "enforce_cert_checking:" + enforceCertChecking);
            ZLog.d(LOG_TAG, "ziapHTTPSConnection.");
            ZLog.d(LOG_TAG, "port: " + port);
            ZLog.d(LOG_TAG, "protocol: " + protocolInt);
            ZLog.d(LOG_TAG, "method: " + methodInt);
            ZLog.d(LOG_TAG, "uri: " + serverParam);
            ZLog.d(LOG_TAG, "host: " + host);

            // The body is logged only in non-release builds, in pieces of at most 3072 characters.
            // For a 7000-character body the loop logs [0,3072) and [3072,6144), and the line after
            // it logs [6144,7000). A body of 3072 or fewer characters skips the loop and is logged
            // whole.
            if (!Version.IS_RELEASE_VER && body != null) {
                int begin = 0;
                int end = (body.length() > 3072) ? 3072 : body.length();
                while (end < body.length()) {
                    ZLog.d(LOG_TAG, "begin= " + begin + " end=" + end);
                    ZLog.d(LOG_TAG, "body: " + body.substring(begin, end));
                    begin = end;
                    end += 3072;
                }
                ZLog.d(LOG_TAG, "body: " + body.substring(begin, body.length()));
            }

            String method = HTTPMethod.getMethod(methodInt);

            // serverParam becomes the file part of the URL, path plus any query, and the port is
            // used as given.
            URL url = new URL(protocol.toString(), host, port, serverParam);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);

            if (protocol == HTTPProtocol.HTTPS) {

                // The pinned socket factory is used only for HTTPS with enforcement on. Otherwise
                // certStore stays null, so an SSL failure returns no certificates.
                if (enforceCertChecking) {
                    certStore = PinnedCertStore.getInstance();

                    HttpsURLConnection https = (HttpsURLConnection) urlConnection;

                    // The cast holds because an https URL opens an HttpsURLConnection. The pinned
                    // SSLContext's factory replaces the default one for this connection only.
                    https.setSSLSocketFactory(certStore.getContext().getSocketFactory());
                }
            }

            if (headers != null) {
                for (int i = 0; i < headers.length; i++) {
                    ZLog.d(LOG_TAG, "header, " + headers[i]);
                    // Splits on colon plus space and keeps only headers that give exactly two
                    // parts. "Accept: text/plain" is sent, while "X-A:b" (one part) and "X-A: b:
                    // c" (three parts) are dropped without notice.
                    String[] parts = headers[i].split(": ");
                    if (parts != null && parts.length == 2) {
                        urlConnection.setRequestProperty(parts[0], parts[1]);
                    }
                }
            }

            // An empty string is handled like a null body, so nothing is written.
            if (body != null && body.length() > 0) {
                urlConnection.setDoOutput(true);
                // A GET with a body is switched to POST before the output stream is requested, so
                // the stream is never opened under GET.
                if (method.compareTo(HTTPMethod.GET.toString()) == 0) //special case

                {
                    urlConnection.setRequestMethod(HTTPMethod.POST.toString());
                }

                byte[] bodyBytes = body.getBytes();
                // The fixed length is the byte count of the default-charset encoding, which can
                // differ from body.length() for non-ASCII text. The same bytes are then written,
                // so length and content agree, and the stream is closed even if write throws.
                urlConnection.setFixedLengthStreamingMode(bodyBytes.length);
                OutputStream out = urlConnection.getOutputStream();
                try {
                    out.write(bodyBytes);
                } finally {
                    out.close();
                }
            }

            // Codes of 400 and above are read from the error stream. That stream may be null, in
            // which case the response body stays null. The status itself is stored only after the
            // try.
            if (urlConnection.getResponseCode() >= 400) {
                ZLog.e(LOG_TAG, "HTTP Error=" + urlConnection.getResponseCode());
                in = urlConnection.getErrorStream();
            } else {
                in = urlConnection.getInputStream();
            }

            if (in != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();

                byte[] buffer = new byte[8192];

                // InputStream to ByteArrayOutputStream
                int len = 0;
                // Copies the whole stream in 8192-byte chunks until read reports end of stream.
                while ((len = in.read(buffer)) > 0) {
                    bo.write(buffer, 0, len);
                }
                jniHTTPResponse.body = bo.toByteArray();
            }
        } catch (SSLException ssl) {
            // This handler must come before the general Exception handler, since SSLException is a
            // subclass. With a pinned store, the server certificates it holds are encoded into
            // cert. Without one, only the message is returned.
            ssl.printStackTrace();
            ZLog.e(LOG_TAG, "SSL Exception occurred: ziapHTTPSConnection:" + ssl);
            jniHTTPResponse.exception = ssl.getMessage();

            // get certificate
            if (certStore != null) {
                jniHTTPResponse.cert = encodeCertificate(certStore.getServerCertificates());
            } else {
                ZLog.e(LOG_TAG, "SSL Exception occurred: ziapHTTPSConnection: key store is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.e(LOG_TAG, "Exception occurred: ziapHTTPSConnection:" + e);
            jniHTTPResponse.exception = e.getMessage();
        } finally {
            try {
                // Closing failures are ignored so they cannot replace the outcome already stored.
                if (in != null) {
                    in.close();
                }
            } catch (Exception exception) {

            }
        }

        // Status and headers are gathered only when no exception was recorded. A failed request
        // returns just the message, plus certificates for SSL errors. getResponseCode here returns
        // the code of the exchange that already finished.
        if (jniHTTPResponse.getException() == null) {
            if (urlConnection != null && jniHTTPResponse != null) {
                try {
                    jniHTTPResponse.status = urlConnection.getResponseCode();
                    Map<String, List<String>> headersMap  = urlConnection.getHeaderFields();

                    if (headersMap.size()>0) {
                        String[] responseHeaders = new String[headersMap.entrySet().size()];
                        int i = 0;
                        // Each header becomes "Name: v1, v2", with multiple values joined by a
                        // comma and space. For example, two Set-Cookie values a and b give
                        // "Set-Cookie: a, b".
                        for (Map.Entry<String, List<String>> entry : headersMap.entrySet() ) {
                            // the status line is stored under a null key
                            if ( entry.getKey() != null ) {
                                StringBuilder sbValue = new StringBuilder();
                                Iterator<String> it = entry.getValue().iterator();
                                if ( it.hasNext() ) {
                                    sbValue.append( it.next() );
                                    while ( it.hasNext() ) {
                                        sbValue.append(", ").append(it.next());
                                    }
                                }

                                responseHeaders[i] = entry.getKey() + ": " + sbValue;
                                ZLog.d(LOG_TAG, "response header=" + responseHeaders[i]);
                                i++;
                            }
                        }
                        jniHTTPResponse.headers = responseHeaders;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLog.e(LOG_TAG, "Exception occurred: ziapHTTPSConnection: " + e);
                    // A failure here records an exception even though the body may already be
                    // filled.
                    jniHTTPResponse.exception = e.getMessage();
                }
            }
        }
        return jniHTTPResponse;
    }

}
