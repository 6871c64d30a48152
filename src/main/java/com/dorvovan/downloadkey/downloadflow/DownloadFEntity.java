/*
 * Mutable holder for one key download's settings: three key index slots, terminal, merchant and
 * serial-number byte arrays, a port and a timeout. Callers fill it through the setters and pass it
 * to DownloadFlow.startLoadKey, which range-checks only the TMK index.
 */
package com.dorvovan.downloadkey.downloadflow;

public class DownloadFEntity {
    public void setTmkIndex(int tmkIndex) {
        this.tmkIndex = tmkIndex;
    }

    /**
     * Stores the caller's array reference as is, so later changes to that array show through
     * getTid; the same holds for setMid and setSn.
     */
    public void setTid(byte[] tid) {
        this.terminalId = tid;
    }

    public void setMid(byte[] mid) {
        this.merchantId = mid;
    }

    public void setSn(byte[] sn) {
        this.serialNo = sn;
    }

    public void setTpkIndex(int tpkIndex) {
        this.tpkIndex = tpkIndex;
    }

    public void setTakIndex(int takIndex) {
        this.takIndex = takIndex;
    }

    public int getTmkIndex() {
        return tmkIndex;
    }

    public byte[] getsn() {
        return serialNo;
    }

    public byte[] getTid() {
        return terminalId;
    }

    public byte[] getMid() {
        return merchantId;
    }

    public int getTpkIndex() {
        return tpkIndex;
    }

    public int getTakIndex() {
        return takIndex;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getTimeOut() {
        return timeOut;
    }

    private int tmkIndex;
    private int tpkIndex;
    private int takIndex;
    private byte[] terminalId;
    private byte[] merchantId;
    private byte[] serialNo;
    private int port;
    private int timeOut;

    /**
     * Restores defaults: the indexes and port go to 0, the arrays to null and timeOut to 60.
     */
    public void initParameter() {
        tmkIndex = 0;
        terminalId = null;
        merchantId = null;
        serialNo = null;
        tpkIndex = 0;
        takIndex = 0;
        port = 0;
        timeOut = 60;
    }
}
