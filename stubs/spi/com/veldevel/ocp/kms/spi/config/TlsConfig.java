// Stand-in for the host platform's KMS SPI type, which can't be had here; the host provides the real one.
package com.veldevel.ocp.kms.spi.config;

public class TlsConfig {
    private String caCertPath;
    private String protocolsVersion;
    private boolean verifyServerCert = true;

    public String getCaCertPath() {
        return caCertPath;
    }

    public void setCaCertPath(String caCertPath) {
        this.caCertPath = caCertPath;
    }

    public String getProtocolsVersion() {
        return protocolsVersion;
    }

    public void setProtocolsVersion(String protocolsVersion) {
        this.protocolsVersion = protocolsVersion;
    }

    public boolean getVerifyServerCert() {
        return verifyServerCert;
    }

    public void setVerifyServerCert(boolean verifyServerCert) {
        this.verifyServerCert = verifyServerCert;
    }
}
