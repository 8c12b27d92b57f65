package com.brivotia.ocp;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 cryptographic utilities for Infosec KMS.
 * Handles SM2 key pair generation, public key encoding, and ECIES decryption
 * using BouncyCastle.
 */
public final class Sm2CryptoUtil {

    private Sm2CryptoUtil() {
    }

    /**
     * Generate SM2 key pair using BouncyCastle provider.
     */
    public static KeyPair generateKeyPair() throws Exception {
        // Requires the "BC" provider to be registered beforehand.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                InfosecKmsConstants.EC_ALGORITHM, InfosecKmsConstants.BC_PROVIDER);
        kpg.initialize(new ECGenParameterSpec(InfosecKmsConstants.SM2_CURVE_NAME));
        return kpg.generateKeyPair();
    }

    /**
     * Encode SM2 public key as raw 64-byte array (x || y).
     */
    public static byte[] encodePublicKeyToXY(ECPublicKey publicKey) {
        BigInteger x = publicKey.getW().getAffineX();
        BigInteger y = publicKey.getW().getAffineY();
        // x and y are right-aligned in 32 bytes each. A 33-byte toByteArray result (leading sign
        // byte) loses that byte, and shorter values are left-padded with zeros.
        byte[] result = new byte[64];
        fillBytes(x, result, 0, 32);
        fillBytes(y, result, 32, 32);
        return result;
    }

    /**
     * Decrypt SM2 ciphertext using ASN.1 format.
     * The ciphertext must be DER encoded: SEQUENCE { INTEGER c1.x, INTEGER c1.y, OCTET STRING c3(hash), OCTET STRING c2 }
     */
    public static byte[] decryptAsn1(byte[] encryptedData, ECPrivateKey privateKey) throws Exception {
        // Element order is fixed: 0 is x, 1 is y, 2 is the SM3 hash, 3 is the ciphertext.
        ASN1Sequence seq = ASN1Sequence.getInstance(encryptedData);
        BigInteger c1x = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
        BigInteger c1y = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        // C1C3C2 layout: c2 is the ciphertext, c3 the SM3 hash
        byte[] cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
        byte[] hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();

        // 65 bytes: the 0x04 uncompressed prefix, then 32-byte x and 32-byte y. decodePoint
        // rejects a point that is not on the curve.
        byte[] c1 = new byte[65];
        c1[0] = 4; // Uncompressed point
        fillBytes(c1x, c1, 1, 32);
        fillBytes(c1y, c1, 33, 32);

        ECDomainParameters domainParams = getDomainParams(privateKey);
        ECPoint c1Point = domainParams.getCurve().decodePoint(c1);

        // The cast needs a BouncyCastle key. Keys from generateKeyPair satisfy it; keys from other
        // providers throw ClassCastException.
        ECPoint c2Point = c1Point
                .multiply(((org.bouncycastle.jce.interfaces.ECPrivateKey) privateKey).getD())
                .normalize();

        // x2 and y2 feed both the KDF and the hash as exactly 32 bytes each.
        byte[] x2Bytes = toFixedBytes(c2Point.getAffineXCoord().toBigInteger(), 32);
        byte[] y2Bytes = toFixedBytes(c2Point.getAffineYCoord().toBigInteger(), 32);

        // Generate derived key
        byte[] t = kdf(cipherText.length, x2Bytes, y2Bytes);

        // XOR decrypt
        byte[] plainText = new byte[cipherText.length];
        for (int i = 0; i < cipherText.length; i++) {
            plainText[i] = (byte) (cipherText[i] ^ t[i]);
        }

        // Verify hash
        byte[] u = sm3Digest(x2Bytes, plainText, y2Bytes);

        if (!Arrays.equals(u, hash)) {
            throw new Exception("SM3 hash verification failed");
        }

        return plainText;
    }

    /**
     * Decrypt SM2 ciphertext using BouncyCastle's SM2 cipher.
     */
    public static byte[] decrypt(byte[] encryptedData, ECPrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(
                InfosecKmsConstants.SM2_CIPHER_ALGORITHM, InfosecKmsConstants.BC_PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(encryptedData);
    }

    /**
     * Get ECDomainParameters from BC private key.
     */
    private static ECDomainParameters getDomainParams(ECPrivateKey privateKey) {
        org.bouncycastle.jce.interfaces.ECPrivateKey bcPriv = (org.bouncycastle.jce.interfaces.ECPrivateKey) privateKey;
        ECParameterSpec bcSpec = bcPriv.getParameters();
        return new ECDomainParameters(
                bcSpec.getCurve(),
                bcSpec.getG(),
                bcSpec.getN(),
                bcSpec.getH()
        );
    }

    /**
     * Convert BigInteger to fixed-length byte array, padding with leading zeros if needed.
     */
    private static byte[] toFixedBytes(BigInteger value, int length) {
        // Example: a value with its top bit set gives 33 bytes with a leading 0, and srcOffset 1
        // drops it. A 31-byte value gets dstOffset 1, which leaves one leading zero.
        byte[] src = value.toByteArray();
        byte[] dst = new byte[length];
        int srcOffset = Math.max(0, src.length - length);
        int dstOffset = Math.max(0, length - src.length);
        int copyLength = Math.min(src.length, length);
        System.arraycopy(src, srcOffset, dst, dstOffset, copyLength);
        return dst;
    }

    /**
     * Compute SM3 digest of multiple byte arrays.
     */
    private static byte[] sm3Digest(byte[]... inputs) {
        SM3Digest digest = new SM3Digest();
        for (byte[] in : inputs) {
            digest.update(in, 0, in.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * SM2 Key Derivation Function (KDF).
     */
    private static byte[] kdf(int klen, byte[]... inputs) {
        byte[] out = new byte[klen];
        SM3Digest digest = new SM3Digest();
        // The counter starts at 1 and is appended as 4 big-endian bytes per round. Example: klen
        // 40 takes two rounds, 32 bytes and then 8.
        int ct = 1;
        int offset = 0;

        while (offset < klen) {
            digest.reset();
            for (byte[] v : inputs) {
                digest.update(v, 0, v.length);
            }
            digest.update((byte) (ct >>> 24));
            digest.update((byte) (ct >>> 16));
            digest.update((byte) (ct >>> 8));
            digest.update((byte) ct);

            byte[] hash = new byte[32];
            digest.doFinal(hash, 0);
            int copyLen = Math.min(32, klen - offset);
            System.arraycopy(hash, 0, out, offset, copyLen);
            offset += copyLen;
            ct++;
        }

        return out;
    }

    /**
     * Fill bytes at the end of byte array (right-aligned).
     */
    private static void fillBytes(BigInteger value, byte[] buf, int offset, int length) {
        // Works like toFixedBytes but writes into buf. Padding bytes before dstOffset are not
        // written, so they must already be zero, as they are in freshly allocated arrays.
        byte[] src = value.toByteArray();
        int srcOffset = Math.max(0, src.length - length);
        int dstOffset = offset + Math.max(0, length - src.length);
        int copyLength = Math.min(src.length, length);
        System.arraycopy(src, srcOffset, buf, dstOffset, copyLength);
    }
}
