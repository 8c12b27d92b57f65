package com.brivotia.ocp;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * Builds the auth headers of an Infosec KMS request.
 * <p>
 * appId is the access key id, random a fresh UUID, and nonce NONCE_BYTE_LENGTH fresh SecureRandom
 * bytes in lower-case hex. sign is the lower-case hex HmacSM3, keyed with the UTF-8 access key
 * secret, of the UTF-8 canonical string: every param of the form body together with appId, random
 * and nonce, sorted by name, each written as name=value and joined with '&amp;', unencoded.
 * Example: {@code appId=ak&keyId=default&nonce=0a1b...&random=5f3c...}.
 */
final class InfosecKmsAuth {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private InfosecKmsAuth() {
    }

    static Map<String, String> buildAuthHeaders(String accessKeyId, String accessKeySecret,
            Map<String, String> params) throws Exception {
        byte[] nonceBytes = new byte[InfosecKmsConstants.NONCE_BYTE_LENGTH];
        SECURE_RANDOM.nextBytes(nonceBytes);

        Map<String, String> headers = new HashMap<>();
        headers.put(InfosecKmsConstants.HEADER_APP_ID, accessKeyId);
        headers.put(InfosecKmsConstants.HEADER_RANDOM, UUID.randomUUID().toString());
        headers.put(InfosecKmsConstants.HEADER_NONCE, Hex.toHexString(nonceBytes));

        Map<String, String> signed = new TreeMap<>(params);
        signed.putAll(headers);
        StringJoiner canonical = new StringJoiner("&");
        signed.forEach((k, v) -> canonical.add(k + "=" + v));

        Mac mac = Mac.getInstance(InfosecKmsConstants.HMAC_SM3_ALGORITHM,
                InfosecKmsConstants.BC_PROVIDER);
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8),
                InfosecKmsConstants.HMAC_SM3_ALGORITHM));
        headers.put(InfosecKmsConstants.HEADER_SIGN,
                Hex.toHexString(mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8))));
        return headers;
    }
}
