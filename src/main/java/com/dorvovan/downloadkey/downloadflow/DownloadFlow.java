/*
 * Starts and cancels a key download and reports its end to one listener. startLoadKey validates
 * input and refuses a second start while bisStartDownload is set. It then stores the listener and
 * hands the parameters to DownloadCom. finish clears the flag and calls the listener, so a new
 * download can start only after finish has run.
 */
package com.dorvovan.downloadkey.downloadflow;

import android.content.Context;

import com.dorvovan.common.LogUtils;

public class DownloadFlow {
    /**
     * The single instance is created when getInstance first touches this holder class.
     */
    private static class SingletonFactory {
        public static DownloadFlow downloadFlow = new DownloadFlow();
    }

    private boolean bisStartDownload = false;

    private static DownloadFlowProcessListener listener;

    private DownloadFlow() {
    }

    public static DownloadFlow getInstance() {
        return SingletonFactory.downloadFlow;
    }

    private DownloadCom downloadCom;

    private boolean checkParameter(DownloadFEntity param) {
        if (param == null) {
            return false;
        }

        // check tmk index
        int tmkIndex = param.getTmkIndex();
        // Only indexes 0 to 99 pass; for example, 100 or -1 make startLoadKey return Err_Parameter
        // (-1).
        if (tmkIndex < 0 || tmkIndex > 99) {
            return false;
        }

        return true;
    }

    public int startLoadKey(Context context, DownloadFEntity param, DownloadFlowProcessListener listener) {
        if (!checkParameter(param) || listener == null || context == null) {
            return DownloadResult.Err_Parameter;
        }

        if (bisStartDownload) {
            LogUtils.debug("downloadkey running, return");
            return DownloadResult.Err_Other;
        }

        // 关闭调试日志
        setDebugLog(false);
        bisStartDownload = true;
        DownloadFlow.listener = listener;

        downloadCom = DownloadCom.getInstance();
        return downloadCom.startDownLoadKey(context, param);
    }

    public void cancelLoadKey() {
        // A null listener means startLoadKey never got past its checks, so there is nothing to
        // cancel or report.
        if (listener == null) return;
        if (downloadCom != null) {
            downloadCom.cancel();
        } else {
            finish(DownloadResult.Err_Cancel, null);
        }
    }

    protected void finish(int ret, DownloadFlowResultEntity entity) {
        bisStartDownload = false;
        listener.onFinish(ret, entity);
    }

    private void setDebugLog(boolean bEnable) {
        LogUtils.setDebugEnable(bEnable);
    }

    public String getCurrentVersion() {
        return "1.0.3";
    }

}
