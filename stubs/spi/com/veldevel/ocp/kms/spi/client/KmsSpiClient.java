// Stand-in for the host platform's KMS SPI type, which can't be had here; the host provides the real one.
package com.veldevel.ocp.kms.spi.client;

import com.veldevel.ocp.kms.spi.config.ClientConfig;
import com.veldevel.ocp.kms.spi.config.HttpConfig;
import com.veldevel.ocp.kms.spi.request.DecryptDataKeyRequest;
import com.veldevel.ocp.kms.spi.request.DescribeKeyRequest;
import com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest;
import com.veldevel.ocp.kms.spi.result.DecryptDataKeyResult;
import com.veldevel.ocp.kms.spi.result.DescribeKeyResult;
import com.veldevel.ocp.kms.spi.result.GenerateDataKeyResult;

/** A KMS plug-in, found by the host through java.util.ServiceLoader. */
public interface KmsSpiClient {

    void init(ClientConfig clientConfig, HttpConfig httpConfig) throws Exception;

    DescribeKeyResult describeKey(DescribeKeyRequest request) throws Exception;

    GenerateDataKeyResult generateDataKey(GenerateDataKeyRequest request) throws Exception;

    DecryptDataKeyResult decryptDataKey(DecryptDataKeyRequest request) throws Exception;
}
