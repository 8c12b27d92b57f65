package com.brivotia.ocp;

import static com.brivotia.ocp.InfosecKmsSpiClientTest.client;
import static com.brivotia.ocp.InfosecKmsSpiClientTest.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.kms.spi.config.TlsConfig;

import java.nio.file.Path;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.InfosecKmsStandIn;

/**
 * Each call starts its own stand-in on a new port, so that no client is reused from
 * InfosecKmsSpiClient's client cache. The stand-in writes its certificate to kmsCa.
 */
class HttpsClientFactoryTest {

    @TempDir
    static Path dir;
    private static Path kmsCa;

    @BeforeAll
    static void paths() {
        // kmsCa is resolved here rather than in a field initializer because JUnit fills the static
        // TempDir field only before BeforeAll methods run; at class initialization dir is still
        // null.
        kmsCa = dir.resolve("kms-ca.pem");
    }

    private static String describeOver(String host, Path caCertPath, String protocolsVersion,
            boolean verifyServerCert) throws Exception {
        // Each construction writes a new self-signed certificate over kmsCa, so the file only
        // matches the server started in this call.
        InfosecKmsStandIn kms = new InfosecKmsStandIn(0, "https", "ak-tls", "secret-tls", kmsCa);
        try {
            TlsConfig tls = new TlsConfig();
            tls.setCaCertPath(caCertPath == null ? null : caCertPath.toString());
            tls.setProtocolsVersion(protocolsVersion);
            tls.setVerifyServerCert(verifyServerCert);
            InfosecKmsSpiClient client = client(host + ":" + kms.getPort(), "ak-tls", "secret-tls",
                    "https", tls);
            return describe(client, "default").getKeyId();
        } finally {
            kms.stop();
        }
    }

    @Test
    void onlyTheConfiguredCaIsTrusted() throws Exception {
        assertEquals("default", describeOver("localhost", kmsCa, null, true));

        Path otherCa = dir.resolve("other-ca.pem");
        // Started and stopped at once only to write a second, unrelated self-signed certificate to
        // other-ca.pem. The next server's certificate is not in that file, so the handshake must
        // fail.
        new InfosecKmsStandIn(0, "https", "ak-tls", "secret-tls", otherCa).stop();
        assertThrows(SSLException.class, () -> describeOver("localhost", otherCa, null, true));
        // With no CA path configured, the self-signed certificate is also expected to be refused.
        assertThrows(SSLException.class, () -> describeOver("localhost", null, null, true));
    }

    @Test
    void hostnameVerificationRefusesANameTheCertificateDoesNotCover() throws Exception {
        assertThrows(SSLException.class, () -> describeOver("127.0.0.1", kmsCa, null, true));
        assertEquals("default", describeOver("127.0.0.1", kmsCa, null, false));
    }

    @Test
    void protocolsVersionIsHonoured() throws Exception {
        assertEquals("default", describeOver("localhost", kmsCa, "TLSv1.3", true));
        Exception e = assertThrows(Exception.class,
                () -> describeOver("localhost", kmsCa, "TLSv9", true));
        // The message is the same one init gives for an empty endpoint, so an unknown protocol
        // name is expected to fail while the client is set up, not when the request is sent.
        assertEquals("Failed to initialize Infosec KMS client", e.getMessage());
    }
}
