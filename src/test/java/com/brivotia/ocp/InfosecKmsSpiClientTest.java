package com.brivotia.ocp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.kms.spi.common.KeyMetaInfo;
import com.veldevel.ocp.kms.spi.config.ClientConfig;
import com.veldevel.ocp.kms.spi.config.HttpConfig;
import com.veldevel.ocp.kms.spi.config.TlsConfig;
import com.veldevel.ocp.kms.spi.request.DecryptDataKeyRequest;
import com.veldevel.ocp.kms.spi.request.DescribeKeyRequest;
import com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest;
import com.veldevel.ocp.kms.spi.result.GenerateDataKeyResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.InfosecKmsStandIn;

class InfosecKmsSpiClientTest {

    private static InfosecKmsStandIn kms;
    private static String endpoint;

    @BeforeAll
    static void startKms() throws Exception {
        // Port 0 lets the system pick a free port, and no CA file is needed for plain HTTP. These
        // credentials must match the ones the tests pass to client, except in
        // wrongSecretIsRefused.
        kms = new InfosecKmsStandIn(0, "http", "ak-test", "secret-test", null);
        // The endpoint is host:port with no scheme, because the scheme travels separately as the
        // protocol in HttpConfig.
        endpoint = "localhost:" + kms.getPort();
    }

    @AfterAll
    static void stopKms() {
        kms.stop();
    }

    /** Inits a client as the host does. */
    static InfosecKmsSpiClient client(String endpoint, String accessKeyId, String secret,
            String protocol, TlsConfig tlsConfig) throws Exception {
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.setEndpoint(endpoint);
        clientConfig.setAccessKeyId(accessKeyId);
        clientConfig.setAccessKeySecret(secret);
        HttpConfig httpConfig = new HttpConfig();
        httpConfig.setProtocol(protocol);
        httpConfig.setTlsConfig(tlsConfig);
        InfosecKmsSpiClient client = new InfosecKmsSpiClient();
        // Bad configuration is expected to fail here in init, as the empty-endpoint test shows, so
        // request methods are only called on a client whose init returned.
        client.init(clientConfig, httpConfig);
        return client;
    }

    static KeyMetaInfo describe(InfosecKmsSpiClient client, String keyId) throws Exception {
        DescribeKeyRequest request = new DescribeKeyRequest();
        request.setKeyId(keyId);
        return client.describeKey(request).getKeyMetaInfo();
    }

    @Test
    void initWithEmptyEndpointFails() {
        Exception e = assertThrows(Exception.class, () -> client("", "ak-test", "secret-test", "http", null));
        assertEquals("Failed to initialize Infosec KMS client", e.getMessage());
    }

    @Test
    void describeKeyGivesTheMasterKeyAndRefusesAnUnknownOne() throws Exception {
        InfosecKmsSpiClient client = client(endpoint, "ak-test", "secret-test", "http", null);
        KeyMetaInfo info = describe(client, "default");
        assertEquals("default", info.getKeyId());
        assertEquals("Enabled", info.getKeyState());
        assertEquals("SM4", info.getKeySpec());

        Exception e = assertThrows(Exception.class, () -> describe(client, "no-such-key"));
        assertEquals("Infosec KMS service error: code=404, msg=master key not found: no-such-key",
                e.getMessage());
    }

    @Test
    void generatedDataKeysDecryptBackToTheirPlaintext() throws Exception {
        InfosecKmsSpiClient client = client(endpoint, "ak-test", "secret-test", "http", null);
        GenerateDataKeyResult first = generateAndCheck(client);
        GenerateDataKeyResult second = generateAndCheck(client);
        assertNotEquals(first.getPlaintext(), second.getPlaintext());
    }

    private static GenerateDataKeyResult generateAndCheck(InfosecKmsSpiClient client) throws Exception {
        GenerateDataKeyRequest generate = new GenerateDataKeyRequest();
        generate.setKeyId("default");
        GenerateDataKeyResult dataKey = client.generateDataKey(generate);
        DecryptDataKeyRequest decrypt = new DecryptDataKeyRequest();
        decrypt.setKeyId("default");
        decrypt.setCiphertextBlob(dataKey.getCiphertextBlob());
        assertEquals(dataKey.getPlaintext(), client.decryptDataKey(decrypt).getPlaintext());
        return dataKey;
    }

    @Test
    void wrongSecretIsRefused() throws Exception {
        // The access key id is correct, so the appId check passes and the 401 comes from the HMAC
        // comparison rather than from the unknown-appId branch.
        InfosecKmsSpiClient client = client(endpoint, "ak-test", "wrong-secret", "http", null);
        Exception e = assertThrows(Exception.class, () -> describe(client, "default"));
        assertEquals("Infosec KMS service error: code=401, msg=signature does not match", e.getMessage());
    }
}
