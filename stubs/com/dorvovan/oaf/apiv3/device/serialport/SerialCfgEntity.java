package com.dorvovan.oaf.apiv3.device.serialport;

/**
 * Stand-in for the terminal's device SDK: serial line settings. The TCP link of the serial port
 * stand-in has no use for them.
 */
public class SerialCfgEntity {
    private int baudRate;
    private int dataBits;
    private char parity;
    private int stopBits;

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setParity(char parity) {
        this.parity = parity;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }
}
