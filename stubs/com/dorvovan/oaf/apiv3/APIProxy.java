package com.dorvovan.oaf.apiv3;

import android.content.Context;

/**
 * Stand-in for the terminal's device SDK: one device engine for the process.
 */
public class APIProxy {
    private static final DeviceEngine deviceEngine = new DeviceEngine();

    public static DeviceEngine getDeviceEngine(Context context) {
        return deviceEngine;
    }
}
