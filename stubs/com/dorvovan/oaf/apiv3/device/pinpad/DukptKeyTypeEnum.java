package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Stand-in for the terminal's device SDK.
 */
public enum DukptKeyTypeEnum {
    BDK, IPEK
}
