/*
 * Result codes used by DownloadFlow and its listener: 0 means success, and each negative value is
 * an error.
 */
package com.dorvovan.downloadkey.downloadflow;

public class DownloadResult {

    /**
     * success
     */
    public static final int Success = 0;

    public static final int Err_Parameter = -1;

    public static final int Err_TimeOut = -2;

    public static final int Err_Cancel = -3;

    public static final int Err_Other =  -4;
}
