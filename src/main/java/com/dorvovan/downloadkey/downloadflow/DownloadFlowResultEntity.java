/*
 * Holds a finished download's outputs: additional info bytes, the algorithm mode and the key check
 * value. The fields are package-private, so code in this package can set them directly as well as
 * through the setters, which store array references without copying.
 */
package com.dorvovan.downloadkey.downloadflow;

import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;

public class DownloadFlowResultEntity {
    public void setAdditionalInfo(byte[] additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public byte[] getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAlgorithmModeEnum(AlgorithmModeEnum algorithmModeEnum) {
        this.algorithmModeEnum = algorithmModeEnum;
    }

    public AlgorithmModeEnum getAlgorithmModeEnum() {
        return algorithmModeEnum;
    }

    public byte[] getKeyCheckValue() {
        return keyCheckValue;
    }

    public void setKeyCheckValue(byte[] keyCheckValue) {
        this.keyCheckValue = keyCheckValue;
    }

    byte[] additionalInfo;
    AlgorithmModeEnum algorithmModeEnum;
    byte[] keyCheckValue;
}
