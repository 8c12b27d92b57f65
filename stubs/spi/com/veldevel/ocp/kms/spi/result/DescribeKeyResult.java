// Stand-in for the host platform's KMS SPI type, which can't be had here; the host provides the real one.
package com.veldevel.ocp.kms.spi.result;

import com.veldevel.ocp.kms.spi.common.KeyMetaInfo;

public class DescribeKeyResult {
    private KeyMetaInfo keyMetaInfo;

    public KeyMetaInfo getKeyMetaInfo() {
        return keyMetaInfo;
    }

    public void setKeyMetaInfo(KeyMetaInfo keyMetaInfo) {
        this.keyMetaInfo = keyMetaInfo;
    }
}
