package com.brivotia.ocp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.jupiter.api.Test;

import stub.InfosecKmsStandIn;

class Sm2CryptoUtilTest {

    private static final byte[] DATA = "sixteen byte key".getBytes(StandardCharsets.UTF_8);

    @Test
    void decryptAsn1RefusesAChangedHash() throws Exception {
        KeyPair pair = Sm2CryptoUtil.generateKeyPair();
        ASN1Sequence seq = ASN1Sequence.getInstance(InfosecKmsStandIn.sm2EncryptAsn1(
                Sm2CryptoUtil.encodePublicKeyToXY((ECPublicKey) pair.getPublic()), DATA));
        byte[] hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets().clone();
        hash[0] ^= 1;
        // The other three elements are kept as they are, so the structure still parses and only
        // the hash check can reject the input.
        byte[] tampered = new DERSequence(new ASN1Encodable[] {
            seq.getObjectAt(0), seq.getObjectAt(1), new DEROctetString(hash), seq.getObjectAt(3)
        }).getEncoded();

        Exception e = assertThrows(Exception.class,
                () -> Sm2CryptoUtil.decryptAsn1(tampered, (ECPrivateKey) pair.getPrivate()));
        assertEquals("SM3 hash verification failed", e.getMessage());
    }

    @Test
    void decryptOpensWhatTheSm2CipherEncrypted() throws Exception {
        KeyPair pair = Sm2CryptoUtil.generateKeyPair();
        // The Cipher gives BouncyCastle's raw SM2 byte layout rather than a DER sequence, so this
        // covers decrypt's non-ASN.1 input path.
        Cipher cipher = Cipher.getInstance("SM2", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        byte[] encrypted = cipher.doFinal(DATA);
        assertArrayEquals(DATA, Sm2CryptoUtil.decrypt(encrypted, (ECPrivateKey) pair.getPrivate()));
    }
}
