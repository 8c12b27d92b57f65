// Stand-in for the host platform's KMS SPI type, which can't be had here; the host provides the real one.
package com.veldevel.ocp.kms.spi.config;

public class HttpConfig {
    private String protocol;
    private TimeOutConfig timeOutConfig;
    private TlsConfig tlsConfig;
    private boolean followRedirects = false;
    private Integer maxRedirects;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public TimeOutConfig getTimeOutConfig() {
        return timeOutConfig;
    }

    public void setTimeOutConfig(TimeOutConfig timeOutConfig) {
        this.timeOutConfig = timeOutConfig;
    }

    public TlsConfig getTlsConfig() {
        return tlsConfig;
    }

    public void setTlsConfig(TlsConfig tlsConfig) {
        this.tlsConfig = tlsConfig;
    }

    public boolean getFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public Integer getMaxRedirects() {
        return maxRedirects;
    }

    public void setMaxRedirects(Integer maxRedirects) {
        this.maxRedirects = maxRedirects;
    }
}
