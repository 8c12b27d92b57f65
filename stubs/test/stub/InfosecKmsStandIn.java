// Stand-in for the Infosec KMS service, which can't be had here: a small server on loopback that
// checks request signatures and does the key work with BouncyCastle (SM4, SM2, SM3).
package stub;

import com.brivotia.ocp.InfosecKmsConstants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * Serves the three TDE paths. Master keys are SM4 keys made at start, by id; a data key is wrapped
 * under its master key with SM4/GCM (blob = 12-byte IV || ciphertext and tag).
 */
public final class InfosecKmsStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String accessKeyId;
    private final String accessKeySecret;
    private final Map<String, SecretKey> masterKeys = new TreeMap<>();
    private final HttpServer server;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Starts on loopback (port 0 picks a free one). For "https" it makes a self-signed certificate
     * for localhost and writes it as PEM to caFile.
     */
    public InfosecKmsStandIn(int port, String protocol, String accessKeyId, String accessKeySecret,
            Path caFile) throws Exception {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        KeyGenerator sm4 = KeyGenerator.getInstance("SM4", "BC");
        sm4.init(128);
        masterKeys.put(InfosecKmsConstants.MASTER_KEY_ID, sm4.generateKey());

        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if ("https".equals(protocol)) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(caFile)));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port protocol accessKeyId accessKeySecret caFile. Runs until stopped. */
    public static void main(String[] args) throws Exception {
        InfosecKmsStandIn kms = new InfosecKmsStandIn(Integer.parseInt(args[0]), args[1], args[2],
                args[3], Path.of(args[4]));
        System.out.println("Infosec KMS stand-in at " + args[1] + "://localhost:" + kms.getPort()
                + ("https".equals(args[1]) ? ", CA certificate in " + args[4] : ""));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            Map<String, String> params = new TreeMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            answer.put("data", serve(exchange, params));
            answer.put("code", 0);
            answer.put("msg", "success");
        } catch (KmsError e) {
            answer.put("code", e.code);
            answer.put("msg", e.getMessage());
        } catch (Exception e) {
            answer.put("code", 500);
            answer.put("msg", e.toString());
        }
        byte[] out = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object serve(HttpExchange exchange, Map<String, String> params) throws Exception {
        checkSign(exchange, params);
        String path = exchange.getRequestURI().getPath();
        SecretKey master = masterKeys.get(params.get("keyId"));
        if (master == null) {
            throw new KmsError(404, "master key not found: " + params.get("keyId"));
        }
        if (InfosecKmsConstants.PATH_QUERY_MASTER_KEY.equals(path)) {
            return params.get("keyId");
        }
        if (InfosecKmsConstants.PATH_CREATE_KEY_FOR_OB.equals(path)) {
            byte[] dataKey = new byte[16];
            RANDOM.nextBytes(dataKey);
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            byte[] wrapped = sm4Gcm(Cipher.ENCRYPT_MODE, master, iv, dataKey);
            byte[] blob = Arrays.copyOf(iv, iv.length + wrapped.length);
            System.arraycopy(wrapped, 0, blob, iv.length, wrapped.length);
            return Map.of("plaintext", b64(dataKey), "ciphertextBlob", b64(blob));
        }
        if (InfosecKmsConstants.PATH_EXPORT_KEY.equals(path)) {
            byte[] dataKey;
            try {
                byte[] blob = Base64.getDecoder().decode(params.get("ciphertextBlob"));
                dataKey = sm4Gcm(Cipher.DECRYPT_MODE, master, Arrays.copyOf(blob, 12),
                        Arrays.copyOfRange(blob, 12, blob.length));
            } catch (Exception e) {
                throw new KmsError(400, "ciphertextBlob does not unwrap under " + params.get("keyId"));
            }
            if (!"1".equals(params.get("publicKeyFormat"))) {
                throw new KmsError(400, "unsupported publicKeyFormat");
            }
            return Map.of("keyEncoded",
                    b64(sm2EncryptAsn1(Base64.getDecoder().decode(params.get("publicKey")), dataKey)));
        }
        throw new KmsError(404, "unknown path " + path);
    }

    /** Recomputes the sign by the rule in InfosecKmsAuth's Javadoc. */
    private void checkSign(HttpExchange exchange, Map<String, String> params) throws Exception {
        String appId = exchange.getRequestHeaders().getFirst(InfosecKmsConstants.HEADER_APP_ID);
        if (!accessKeyId.equals(appId)) {
            throw new KmsError(401, "unknown appId: " + appId);
        }
        Map<String, String> signed = new TreeMap<>(params);
        for (String header : new String[] {InfosecKmsConstants.HEADER_APP_ID,
                InfosecKmsConstants.HEADER_RANDOM, InfosecKmsConstants.HEADER_NONCE}) {
            signed.put(header, exchange.getRequestHeaders().getFirst(header));
        }
        StringJoiner canonical = new StringJoiner("&");
        signed.forEach((k, v) -> canonical.add(k + "=" + v));
        Mac mac = Mac.getInstance("HmacSM3", "BC");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSM3"));
        String expected = Hex.toHexString(mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(exchange.getRequestHeaders().getFirst(InfosecKmsConstants.HEADER_SIGN))) {
            throw new KmsError(401, "signature does not match");
        }
    }

    /**
     * SM2-encrypts data to a raw 64-byte x||y public key; returns DER SEQUENCE { INTEGER c1.x,
     * INTEGER c1.y, OCTET STRING hash, OCTET STRING ciphertext }.
     */
    public static byte[] sm2EncryptAsn1(byte[] publicKeyXY, byte[] data) throws Exception {
        X9ECParameters x9 = GMNamedCurves.getByName(InfosecKmsConstants.SM2_CURVE_NAME);
        ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
        byte[] point = new byte[65];
        point[0] = 4;
        System.arraycopy(publicKeyXY, 0, point, 1, 64);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(
                new ECPublicKeyParameters(x9.getCurve().decodePoint(point), domain), RANDOM));
        byte[] c = engine.processBlock(data, 0, data.length);
        return new DERSequence(new ASN1Encodable[] {
            new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))),
            new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))),
            new DEROctetString(Arrays.copyOfRange(c, 65, 97)),
            new DEROctetString(Arrays.copyOfRange(c, 97, c.length))
        }).getEncoded();
    }

    private static byte[] sm4Gcm(int mode, SecretKey key, byte[] iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/GCM/NoPadding", "BC");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher.doFinal(input);
    }

    private static SSLContext selfSignedContext(Path caFile) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        KeyPair pair = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000),
                        new Date(now + 86_400_000L), name, pair.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false,
                                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")))
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        Files.writeString(caFile, "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        char[] password = "stand-in".toCharArray();
        keyStore.setKeyEntry("localhost", pair.getPrivate(), password, new X509Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** A refusal that is answered with its code and msg. */
    private static final class KmsError extends Exception {
        private final int code;

        KmsError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
