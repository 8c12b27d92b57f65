/*
 * Implements the KMS SPI by posting signed, URL-encoded form requests to three KMS endpoints and
 * turning their JSON replies into SPI result objects. init must run first: it fixes the base URL,
 * generates a per-instance SM2 key pair whose public half is sent with export requests, and takes
 * an HTTP client from a static cache shared by all instances. Each operation builds a parameter
 * map; executePost signs it through InfosecKmsAuth and posts it, and checkSuccess rejects any
 * reply whose code is not 0. getText then reads fields from the data object, and decryptDataKey
 * decrypts the exported key locally with the private key.
 */
package com.brivotia.ocp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.kms.spi.client.KmsSpiClient;
import com.veldevel.ocp.kms.spi.common.KeyMetaInfo;
import com.veldevel.ocp.kms.spi.config.ClientConfig;
import com.veldevel.ocp.kms.spi.config.HttpConfig;
import com.veldevel.ocp.kms.spi.config.TimeOutConfig;
import com.veldevel.ocp.kms.spi.request.DecryptDataKeyRequest;
import com.veldevel.ocp.kms.spi.request.DescribeKeyRequest;
import com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest;
import com.veldevel.ocp.kms.spi.result.DecryptDataKeyResult;
import com.veldevel.ocp.kms.spi.result.DescribeKeyResult;
import com.veldevel.ocp.kms.spi.result.GenerateDataKeyResult;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Infosec KMS SPI Client implementation.
 * Implements {@link KmsSpiClient} interface to provide key management
 * operations for OceanBase TDE (Transparent Data Encryption) via Infosec KMS service.
 * <p>
 * Flow:
 * 1. DescribeKey -> query master key info
 * 2. GenerateDataKey -> create data encryption key + get encrypted DEK
 * 3. DecryptDataKey -> export DEK encrypted with SM2 public key, then decrypt with private key
 */
public class InfosecKmsSpiClient implements KmsSpiClient {

    /**
     * One shared mapper, used here only for readTree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Keyed by access key id plus endpoint, and entries are never removed. Later inits with the
     * same key reuse the client built from the first caller's HttpConfig, even if their own
     * HttpConfig differs.
     */
    private static final ConcurrentMap<String, CloseableHttpClient> CLIENT_CACHE = new ConcurrentHashMap<>();

    /**
     * Set by init and reset to null if init fails; executePost reads the access key pair from it
     * on every request.
     */
    private ClientConfig clientConfig;
    private HttpConfig httpConfig;
    private String baseUrl;
    /**
     * Taken from CLIENT_CACHE, so other instances with the same cache key hold the very same
     * client.
     */
    private CloseableHttpClient httpClient;

    // SM2 key pair for decrypting exported DEK
    private String publicKey;
    /**
     * Private half of the pair made in init. The service encrypts exported keys to the matching
     * publicKey sent with each request, so only this instance's privateKey can open them.
     */
    private ECPrivateKey privateKey;

    static {
        // Registers BouncyCastle when the class loads so that the "BC" lookups in Sm2CryptoUtil
        // resolve; addProvider leaves the list unchanged if a provider with that name is already
        // installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    @Override
    public void init(ClientConfig clientConfig, HttpConfig httpConfig) throws Exception {
        this.clientConfig = clientConfig;
        this.httpConfig = httpConfig;

        try {
            // Build base URL
            this.baseUrl = buildBaseUrl(clientConfig, httpConfig);

            // Generate SM2 key pair for ExportKey decryption
            KeyPair keyPair = Sm2CryptoUtil.generateKeyPair();
            // The public key is sent as Base64 of the raw 64-byte x||y coordinates, with no
            // uncompressed-point prefix byte and no ASN.1 wrapper.
            this.publicKey = Base64.getEncoder().encodeToString(
                Sm2CryptoUtil.encodePublicKeyToXY((ECPublicKey) keyPair.getPublic())
            );
            this.privateKey = (ECPrivateKey) keyPair.getPrivate();

            // Build or get cached HTTP client
            String cacheKey = clientConfig.getAccessKeyId() + "-" + clientConfig.getEndpoint();
            // Two concurrent inits may both build a client. putIfAbsent keeps the first one
            // stored, and the other caller closes its own and switches to it.
            CloseableHttpClient client = CLIENT_CACHE.get(cacheKey);
            if (client == null) {
                client = buildHttpClient(clientConfig, httpConfig);
                CloseableHttpClient existing = CLIENT_CACHE.putIfAbsent(cacheKey, client);
                if (existing != null) {
                    client.close();
                    client = existing;
                }
            }
            // httpClient is assigned only as the last step, so it keeps its earlier value when any
            // step before it throws.
            this.httpClient = client;
        } catch (Exception e) {
            // Only the two config fields are reset; the cause is wrapped so callers see a single
            // init failure.
            this.clientConfig = null;
            this.httpConfig = null;
            throw new Exception("Failed to initialize Infosec KMS client", e);
        }
    }

    @Override
    public DescribeKeyResult describeKey(DescribeKeyRequest request) throws Exception {
        String keyId = request.getKeyId();

        Map<String, String> params = new HashMap<>();
        params.put("keyId", keyId);

        String responseBody = executePost(InfosecKmsConstants.PATH_QUERY_MASTER_KEY, params);
        JsonNode root = MAPPER.readTree(responseBody);

        checkSuccess(root);

        JsonNode data = root.get("data");

        KeyMetaInfo keyMetaInfo = new KeyMetaInfo();
        // The reply's data value is taken as the key id, so {"code":0,"data":"k1"} gives k1; when
        // data is absent, the requested id is echoed back.
        keyMetaInfo.setKeyId(data != null ? data.asText() : keyId);
        // State, spec and creation time are fixed values rather than parsed from the reply, and
        // the creation time is the local clock at this call.
        keyMetaInfo.setKeyState(InfosecKmsConstants.KEY_STATE_ENABLED);
        keyMetaInfo.setCreateTime(System.currentTimeMillis());
        keyMetaInfo.setKeySpec(InfosecKmsConstants.KEY_SPEC_SM4);

        DescribeKeyResult result = new DescribeKeyResult();
        result.setKeyMetaInfo(keyMetaInfo);
        return result;
    }

    @Override
    public GenerateDataKeyResult generateDataKey(GenerateDataKeyRequest request) throws Exception {
        String keyId = request.getKeyId();

        Map<String, String> params = new HashMap<>();
        params.put("keyId", keyId);

        String responseBody = executePost(InfosecKmsConstants.PATH_CREATE_KEY_FOR_OB, params);
        JsonNode root = MAPPER.readTree(responseBody);

        checkSuccess(root);

        JsonNode data = root.get("data");

        // Missing or non-text fields become empty strings rather than errors, so a success reply
        // without data yields an empty plaintext and blob.
        String plaintext = getText(data, "plaintext", "");
        String ciphertextBlob = getText(data, "ciphertextBlob", "");

        GenerateDataKeyResult result = new GenerateDataKeyResult();
        // The result's key id is always the constant default, whatever keyId was requested.
        result.setKeyId(InfosecKmsConstants.MASTER_KEY_ID);
        result.setPlaintext(plaintext);
        result.setCiphertextBlob(ciphertextBlob);
        return result;
    }

    @Override
    public DecryptDataKeyResult decryptDataKey(DecryptDataKeyRequest request) throws Exception {
        String ciphertextBlob = request.getCiphertextBlob();
        String keyId = request.getKeyId();

        Map<String, String> params = new HashMap<>();
        params.put("ciphertextBlob", ciphertextBlob);
        params.put("keyId", keyId);
        // Sends this instance's Base64 public key; the exported key comes back encrypted to it and
        // is decrypted below with the matching privateKey.
        params.put("publicKey", publicKey);
        params.put("publicKeyFormat", "1");

        String responseBody = executePost(InfosecKmsConstants.PATH_EXPORT_KEY, params);
        JsonNode root = MAPPER.readTree(responseBody);

        checkSuccess(root);

        JsonNode data = root.get("data");
        String keyEncoded = getText(data, "keyEncoded", "");

        // Decrypt with SM2 private key
        byte[] encrypted = Base64.getDecoder().decode(keyEncoded);
        byte[] decrypted = Sm2CryptoUtil.decryptAsn1(encrypted, this.privateKey);
        // The raw key bytes are returned to the caller as Base64 text.
        String decryptedKey = Base64.getEncoder().encodeToString(decrypted);

        DecryptDataKeyResult result = new DecryptDataKeyResult();
        result.setKeyId(InfosecKmsConstants.MASTER_KEY_ID);
        result.setPlaintext(decryptedKey);
        return result;
    }

    /**
     * Get ClientConfig
     */
    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    /**
     * Get HttpConfig
     */
    public HttpConfig getHttpConfig() {
        return httpConfig;
    }

    /**
     * The auth headers are computed from the same params map that becomes the form body, so both
     * must see the same map contents.
     */
    private String executePost(String path, Map<String, String> params) throws Exception {
        HttpPost httpPost = new HttpPost(baseUrl + path);

        // Build auth headers
        Map<String, String> authHeaders = InfosecKmsAuth.buildAuthHeaders(
            clientConfig.getAccessKeyId(),
            clientConfig.getAccessKeySecret(),
            params
        );
        // The auth headers go first; setHeader replaces any earlier header of the same name, so
        // the form content type wins over any Content-Type in the auth map.
        authHeaders.forEach(httpPost::setHeader);
        httpPost.setHeader(InfosecKmsConstants.HEADER_CONTENT_TYPE,
                InfosecKmsConstants.CONTENT_TYPE_FORM);

        // Set form parameters
        List<BasicNameValuePair> formParams = new ArrayList<>();
        params.forEach((k, v) -> formParams.add(new BasicNameValuePair(k, v)));
        httpPost.setEntity(new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8));

        // try-with-resources closes the response after the body is read. The HTTP status is not
        // inspected, so error replies surface only through checkSuccess on the parsed body.
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    private String buildBaseUrl(ClientConfig clientConfig, HttpConfig httpConfig) {
        String endpoint = clientConfig.getEndpoint();
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalArgumentException("ClientConfig.endpoint is required");
        }

        if (endpoint.startsWith("http://")) {
            endpoint = endpoint.substring("http://".length());
        } else if (endpoint.startsWith("https://")) {
            endpoint = endpoint.substring("https://".length());
        }

        String protocol = InfosecKmsConstants.DEFAULT_PROTOCOL;
        if (httpConfig != null && httpConfig.getProtocol() != null && !httpConfig.getProtocol().isEmpty()) {
            protocol = httpConfig.getProtocol();
        }
        return protocol + "://" + endpoint;
    }

    /**
     * Reads this.baseUrl, so init must set it before calling here; when the URL is not https, no
     * TLS strategy or pooled connection manager is installed.
     */
    private CloseableHttpClient buildHttpClient(ClientConfig clientConfig, HttpConfig httpConfig)
            throws Exception {
        // Build request config
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

        if (httpConfig != null) {
            TimeOutConfig timeOutConfig = httpConfig.getTimeOutConfig();
            if (timeOutConfig != null) {
                // Each timeout is applied only when set, and unset ones keep the HttpClient
                // defaults. Values are in milliseconds, so a read timeout of 5000 becomes a
                // 5-second response timeout.
                if (timeOutConfig.getConnectTimeout() != null) {
                    requestConfigBuilder.setConnectTimeout(
                        Timeout.ofMilliseconds(timeOutConfig.getConnectTimeout().intValue()));
                }
                if (timeOutConfig.getConnectionRequestTimeout() != null) {
                    requestConfigBuilder.setConnectionRequestTimeout(
                        Timeout.ofMilliseconds(timeOutConfig.getConnectionRequestTimeout().intValue()));
                }
                if (timeOutConfig.getReadTimeout() != null) {
                    requestConfigBuilder.setResponseTimeout(
                        Timeout.ofMilliseconds(timeOutConfig.getReadTimeout().intValue()));
                }
            }

            requestConfigBuilder.setRedirectsEnabled(httpConfig.getFollowRedirects());
            if (httpConfig.getMaxRedirects() != null) {
                requestConfigBuilder.setMaxRedirects(httpConfig.getMaxRedirects());
            }
        }

        // useSystemProperties lets standard JVM networking properties, such as proxy settings,
        // shape this client.
        HttpClientBuilder clientBuilder = HttpClients.custom()
            .setDefaultRequestConfig(requestConfigBuilder.build())
            .useSystemProperties();

        // Configure TLS if using HTTPS
        if (baseUrl != null && baseUrl.startsWith("https://")) {
            // A missing or unparsable CA file throws here, which makes init fail.
            TlsSocketStrategy tlsStrategy = HttpsClientFactory.createTlsStrategy(httpConfig);
            HttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(tlsStrategy)
                .build();
            clientBuilder.setConnectionManager(connectionManager);
        }

        return clientBuilder.build();
    }

    /**
     * A null root is rejected outright before any field is read.
     */
    private void checkSuccess(JsonNode root) throws Exception {
        if (root == null) {
            throw new Exception("Empty response from Infosec KMS service");
        }

        JsonNode codeNode = root.get("code");
        // A missing or non-numeric code becomes -1, so such replies fail; for example,
        // {"code":"x"} raises code=-1, msg=Unknown error.
        int code = codeNode != null ? codeNode.asInt(-1) : -1;
        if (code != InfosecKmsConstants.SUCCESS_CODE) {
            String msg = root.has("msg") ? root.get("msg").asText("Unknown error") : "Unknown error";
            throw new Exception("Infosec KMS service error: code=" + code + ", msg=" + msg);
        }
    }

    /**
     * Returns the default when data is not a JSON object or the field is absent or not a string,
     * so numeric fields are never converted to text.
     */
    private String getText(JsonNode data, String fieldName, String defaultValue) {
        if (data == null || !data.isObject()) {
            return defaultValue;
        }
        JsonNode field = data.get(fieldName);
        if (field == null || !field.isTextual()) {
            return defaultValue;
        }
        return field.asText();
    }
}
