// Stand-in for the host platform's KMS SPI type, which can't be had here; the host provides the real one.
package com.veldevel.ocp.kms.spi.common;

public class KeyMetaInfo {
    private String keyId;
    private String keyState;
    private long createTime;
    private String keySpec;

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyState() {
        return keyState;
    }

    public void setKeyState(String keyState) {
        this.keyState = keyState;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getKeySpec() {
        return keySpec;
    }

    public void setKeySpec(String keySpec) {
        this.keySpec = keySpec;
    }
}
