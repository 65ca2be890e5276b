package com.prinevia.zdetection.apisecurity;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS context the SDK's HTTPS connections use. Server chains are checked against the
 * platform's trusted certificates, and the last chain a server presented is kept so that a
 * failed handshake can be reported with it.
 */
public class PinnedCertStore {

    private static PinnedCertStore instance;

    private final SSLContext context;
    private volatile X509Certificate[] serverCertificates;

    private PinnedCertStore() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager platform = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                platform = (X509TrustManager) tm;
            }
        }
        if (platform == null) {
            throw new GeneralSecurityException("No X509 trust manager");
        }
        final X509TrustManager delegate = platform;
        context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                delegate.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                serverCertificates = chain;
                delegate.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return delegate.getAcceptedIssuers();
            }
        }}, null);
    }

    public static synchronized PinnedCertStore getInstance() throws GeneralSecurityException {
        if (instance == null) {
            instance = new PinnedCertStore();
        }
        return instance;
    }

    public SSLContext getContext() {
        return context;
    }

    /** The chain the last server presented, or null before any handshake. */
    public X509Certificate[] getServerCertificates() {
        return serverCertificates;
    }
}
