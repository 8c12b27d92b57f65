/*
 * Builds the TLS socket strategy that the HTTP client's pooled connection manager uses for HTTPS.
 * createTlsStrategy first tries createSSLContext, which trusts exactly one X.509 certificate read
 * from the configured CA path. When there is no config, no TLS config or no path, that method
 * returns null, and createDefaultSSLContext builds a context with the runtime's default trust
 * managers instead. Both contexts take their protocol from TlsConfig's protocols version and fall
 * back to TLSv1.2. The hostname verifier is chosen separately from the verify-server-cert flag.
 */
package com.brivotia.ocp;

import com.veldevel.ocp.kms.spi.config.HttpConfig;
import com.veldevel.ocp.kms.spi.config.TlsConfig;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;

/**
 * Factory for creating TLS strategy for Apache HttpClient 5.
 */
public final class HttpsClientFactory {

    /**
     * Protocol passed to SSLContext.getInstance when TlsConfig has no non-empty protocols version;
     * both context builders fall back to it.
     */
    private static final String DEFAULT_TLS_PROTOCOL = "TLSv1.2";

    private HttpsClientFactory() {
    }

    /**
     * Create TLS socket strategy based on HttpConfig.
     *
     * @param httpConfig HTTP configuration
     * @return TlsSocketStrategy for the connection manager
     * @throws Exception if TLS configuration fails
     */
    public static TlsSocketStrategy createTlsStrategy(HttpConfig httpConfig) throws Exception {
        // Null here only means no custom CA is configured; read or parse failures throw instead of
        // returning null.
        SSLContext sslContext = createSSLContext(httpConfig);
        if (sslContext == null) {
            // Use default SSL context when no custom CA certificate is configured
            sslContext = createDefaultSSLContext(httpConfig);
        }
        // With HostnameVerificationPolicy.CLIENT, hostnames are checked by the verifier passed
        // here, so the flag read in createHostnameVerifier decides whether names are checked.
        return new DefaultClientTlsStrategy(
                sslContext,
                HostnameVerificationPolicy.CLIENT,
                createHostnameVerifier(httpConfig)
        );
    }

    private static SSLContext createSSLContext(HttpConfig httpConfig) throws Exception {
        // Returning null on missing config lets createTlsStrategy fall through to the default
        // context.
        if (httpConfig == null || httpConfig.getTlsConfig() == null) {
            return null;
        }

        TlsConfig tlsConfig = httpConfig.getTlsConfig();
        String caCertPath = tlsConfig.getCaCertPath();

        if (caCertPath == null || caCertPath.isEmpty()) {
            // No custom CA cert, use system default
            return null;
        }

        // Load custom CA certificate
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The store is loaded empty (null stream), so the configured certificate becomes its only
        // trusted entry and the platform CAs are not added.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);

        // generateCertificate parses one certificate from the stream, so a file with several
        // certificates contributes only the first.
        byte[] certBytes = Files.readAllBytes(Paths.get(caCertPath));
        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(certBytes));
        // The alias is fixed because this store never holds more than this one entry.
        trustStore.setCertificateEntry("ca", cert);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
        );
        tmf.init(trustStore);

        String protocol = resolveProtocol(tlsConfig);

        SSLContext sslContext = SSLContext.getInstance(protocol);
        // Null key managers mean no client certificate is presented; only server trust is
        // customised.
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        return sslContext;
    }

    /**
     * Used when no custom CA path is set, but it still honours the configured protocol version.
     */
    private static SSLContext createDefaultSSLContext(HttpConfig httpConfig) throws Exception {
        String protocol = DEFAULT_TLS_PROTOCOL;
        if (httpConfig != null && httpConfig.getTlsConfig() != null
                && httpConfig.getTlsConfig().getProtocolsVersion() != null
                && !httpConfig.getTlsConfig().getProtocolsVersion().isEmpty()) {
            protocol = httpConfig.getTlsConfig().getProtocolsVersion();
        }
        SSLContext sslContext = SSLContext.getInstance(protocol);
        // Null trust managers make JSSE use its default trust store.
        sslContext.init(null, null, new SecureRandom());
        return sslContext;
    }

    /**
     * Called only after createSSLContext has checked that tlsConfig is non-null. An empty string
     * counts as unset, so "" yields TLSv1.2.
     */
    private static String resolveProtocol(TlsConfig tlsConfig) {
        if (tlsConfig.getProtocolsVersion() != null && !tlsConfig.getProtocolsVersion().isEmpty()) {
            return tlsConfig.getProtocolsVersion();
        }
        return DEFAULT_TLS_PROTOCOL;
    }

    /**
     * Verification stays on when either config is absent. Only false from TlsConfig selects the
     * no-op verifier, which accepts any host name.
     */
    private static HostnameVerifier createHostnameVerifier(HttpConfig httpConfig) {
        boolean verifyServerCert = true;
        if (httpConfig != null && httpConfig.getTlsConfig() != null) {
            verifyServerCert = httpConfig.getTlsConfig().getVerifyServerCert();
        }

        if (verifyServerCert) {
            return new DefaultHostnameVerifier();
        }
        return NoopHostnameVerifier.INSTANCE;
    }
}
