package com.dorvovan.oaf.apiv3.device.serialport;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Stand-in for the terminal's serial port: port N carries its bytes over TCP to the host:port
 * named by the system property serialport.N (for example -Dserialport.0=localhost:9100).
 */
public class SerialPortDriver {
    private final int port;
    private volatile Socket socket;

    public SerialPortDriver(int port) {
        this.port = port;
    }

    /**
     * Gives 0, or -1 when the property is unset or the other end can't be reached.
     */
    public int connect(SerialCfgEntity cfg) {
        String address = System.getProperty("serialport." + port);
        if (address == null) {
            return -1;
        }
        int colon = address.lastIndexOf(':');
        try {
            socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    public int disconnect() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Drops what is waiting to be read.
     */
    public int clrBuffer() {
        Socket s = socket;
        if (s == null) {
            return -1;
        }
        try {
            InputStream in = s.getInputStream();
            in.skip(in.available());
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int send(byte[] data, int len) {
        Socket s = socket;
        if (s == null) {
            return -1;
        }
        try {
            s.getOutputStream().write(data, 0, len);
            s.getOutputStream().flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Gives the count read, -1 when nothing came within timeoutMs or the port is not open, and 0
     * when the other end closed the link.
     */
    public int recv(byte[] buf, int len, int timeoutMs) {
        Socket s = socket;
        if (s == null) {
            return -1;
        }
        try {
            s.setSoTimeout(Math.max(1, timeoutMs));
            int n = s.getInputStream().read(buf, 0, len);
            return n < 0 ? 0 : n;
        } catch (IOException e) {
            return -1;
        }
    }
}
