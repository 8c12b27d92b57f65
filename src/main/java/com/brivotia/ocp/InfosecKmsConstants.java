/*
 * Shared constants for the KMS client: request paths and header names for its signed form posts,
 * the response code treated as success, fixed metadata values reported back to callers, and the
 * algorithm, curve and provider names used for SM2 key handling and request signing.
 */
package com.brivotia.ocp;

/**
 * Infosec KMS SPI constants
 */
public final class InfosecKmsConstants {

    /** Default HTTP protocol */
    public static final String DEFAULT_PROTOCOL = "https";

    /** API Paths */
    public static final String PATH_QUERY_MASTER_KEY = "/key/v3/tde/query/masterKey";
    public static final String PATH_CREATE_KEY_FOR_OB = "/key/v3/tde/createKey/for/ob";
    public static final String PATH_EXPORT_KEY = "/key/v3/tde/exportKey/for/ob";

    /** HTTP Headers */
    public static final String HEADER_APP_ID = "appId";
    public static final String HEADER_RANDOM = "random";
    public static final String HEADER_NONCE = "nonce";
    public static final String HEADER_SIGN = "sign";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Sent as the Content-Type of every request, matching the URL-encoded UTF-8 form body that
     * executePost builds.
     */
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=UTF-8";

    /** Response codes */
    public static final int SUCCESS_CODE = 0;

    /** Key specs */
    public static final String KEY_SPEC_SM4 = "SM4";

    /** Key states */
    public static final String KEY_STATE_ENABLED = "Enabled";

    /** Crypto algorithms */
    public static final String EC_ALGORITHM = "EC";
    /**
     * Cipher name used by Sm2CryptoUtil.decrypt; the client's decrypt path calls decryptAsn1
     * instead.
     */
    public static final String SM2_CIPHER_ALGORITHM = "SM2";
    public static final String SM2_CURVE_NAME = "sm2p256v1";
    /**
     * Provider name for BouncyCastle, which the client registers in its static initializer;
     * lookups by this name fail until that registration runs.
     */
    public static final String BC_PROVIDER = "BC";

    /** Auth */
    public static final int NONCE_BYTE_LENGTH = 16;
    public static final String HMAC_SM3_ALGORITHM = "HmacSM3";

    /** Default key name */
    public static final String MASTER_KEY_ID = "default";

    private InfosecKmsConstants() {
    }
}
