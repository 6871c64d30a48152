package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;

/**
 * Stand-in for the terminal's device SDK: hands out the pinpad and the serial ports.
 */
public class DeviceEngine {
    private final PinPad pinPad = new PinPad();

    public PinPad getPinPad() {
        return pinPad;
    }

    public SerialPortDriver getSerialPortDriver(int port) {
        return new SerialPortDriver(port);
    }
}
