/*
 * Callback that receives a download's result code and its result entity.
 */
package com.dorvovan.downloadkey.downloadflow;

public interface DownloadFlowProcessListener {
    /**
     * process over
     */
    void onFinish(int ret, DownloadFlowResultEntity resultEntity);
}
