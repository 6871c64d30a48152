/*
 * Declares native calls to set download parameters, start the process and receive data, all backed
 * by the dlkeyjni library.
 */
package com.dorvovan.downloadkey.jniinterface;

public class CallNative {
    static {
        System.loadLibrary("dlkeyjni");
    }

    public static native int DlKeySetParam(int port, byte[] tid, byte[] mid, byte[] sn);

    public static native int DlKeyStartProcess();

    public static native int DlKeyReceiveData(byte[] destBuf, int timeOut);

}
