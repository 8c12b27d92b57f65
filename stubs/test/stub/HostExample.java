// Does the host platform's part, which can't be had here: loads the plug-in through ServiceLoader,
// fills the configs, makes the calls and prints the results.
package stub;

import com.veldevel.ocp.kms.spi.client.KmsSpiClient;
import com.veldevel.ocp.kms.spi.common.KeyMetaInfo;
import com.veldevel.ocp.kms.spi.config.ClientConfig;
import com.veldevel.ocp.kms.spi.config.HttpConfig;
import com.veldevel.ocp.kms.spi.config.TimeOutConfig;
import com.veldevel.ocp.kms.spi.config.TlsConfig;
import com.veldevel.ocp.kms.spi.request.DecryptDataKeyRequest;
import com.veldevel.ocp.kms.spi.request.DescribeKeyRequest;
import com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest;
import com.veldevel.ocp.kms.spi.result.DecryptDataKeyResult;
import com.veldevel.ocp.kms.spi.result.GenerateDataKeyResult;

import java.util.ServiceLoader;

public final class HostExample {

    private HostExample() {
    }

    /**
     * Arguments: endpoint accessKeyId accessKeySecret protocol caCertPath protocolsVersion
     * verifyServerCert [keyId]. An empty caCertPath or protocolsVersion leaves it unset.
     */
    public static void main(String[] args) {
        try {
            KmsSpiClient client = ServiceLoader.load(KmsSpiClient.class).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no KmsSpiClient plug-in found"));
            System.out.println("plug-in: " + client.getClass().getName());

            ClientConfig clientConfig = new ClientConfig();
            clientConfig.setEndpoint(args[0]);
            clientConfig.setAccessKeyId(args[1]);
            clientConfig.setAccessKeySecret(args[2]);
            TimeOutConfig timeOutConfig = new TimeOutConfig();
            timeOutConfig.setConnectTimeout(5000);
            timeOutConfig.setConnectionRequestTimeout(5000);
            timeOutConfig.setReadTimeout(10000);
            TlsConfig tlsConfig = new TlsConfig();
            tlsConfig.setCaCertPath(args[4].isEmpty() ? null : args[4]);
            tlsConfig.setProtocolsVersion(args[5].isEmpty() ? null : args[5]);
            tlsConfig.setVerifyServerCert(Boolean.parseBoolean(args[6]));
            HttpConfig httpConfig = new HttpConfig();
            httpConfig.setProtocol(args[3]);
            httpConfig.setTimeOutConfig(timeOutConfig);
            httpConfig.setTlsConfig(tlsConfig);
            client.init(clientConfig, httpConfig);

            DescribeKeyRequest describe = new DescribeKeyRequest();
            describe.setKeyId(args.length > 7 ? args[7] : "default");
            KeyMetaInfo info = client.describeKey(describe).getKeyMetaInfo();
            System.out.println("describeKey: keyId=" + info.getKeyId() + " state=" + info.getKeyState()
                    + " spec=" + info.getKeySpec() + " createTime=" + info.getCreateTime());

            GenerateDataKeyRequest generate = new GenerateDataKeyRequest();
            generate.setKeyId(info.getKeyId());
            GenerateDataKeyResult dataKey = client.generateDataKey(generate);
            System.out.println("generateDataKey: keyId=" + dataKey.getKeyId() + " plaintext="
                    + dataKey.getPlaintext() + " ciphertextBlob=" + dataKey.getCiphertextBlob());

            DecryptDataKeyRequest decrypt = new DecryptDataKeyRequest();
            decrypt.setKeyId(info.getKeyId());
            decrypt.setCiphertextBlob(dataKey.getCiphertextBlob());
            DecryptDataKeyResult decrypted = client.decryptDataKey(decrypt);
            System.out.println("decryptDataKey: keyId=" + decrypted.getKeyId() + " plaintext="
                    + decrypted.getPlaintext());
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage()
                    + (e.getCause() != null ? " (" + e.getCause() + ")" : ""));
            System.exit(1);
        }
    }
}
