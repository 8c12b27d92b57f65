// Stand-in for the host platform's KMS SPI type, which can't be had here; the host provides the real one.
package com.veldevel.ocp.kms.spi.config;

public class TimeOutConfig {
    private Integer connectTimeout;
    private Integer connectionRequestTimeout;
    private Integer readTimeout;

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(Integer connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }
}
