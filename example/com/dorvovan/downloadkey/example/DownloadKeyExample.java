package com.dorvovan.downloadkey.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.downloadkey.downloadflow.DownloadFEntity;
import com.dorvovan.downloadkey.downloadflow.DownloadFlow;
import com.dorvovan.downloadkey.downloadflow.DownloadFlowResultEntity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads keys as a POS app does, with Robolectric as the Android host. Settings come from -D
 * values: port, tmkIndex, tid, mid, sn, timeOut (seconds); serialport.N and DLKEY_PUBKEY tell where
 * the master POS is and where its public key lies.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadKeyExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DownloadKeyExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void download() throws InterruptedException {
        DownloadFEntity entity = new DownloadFEntity();
        entity.initParameter();
        entity.setPort(Integer.getInteger("port", 0));
        entity.setTmkIndex(Integer.getInteger("tmkIndex", 1));
        entity.setTid(System.getProperty("tid", "12345678").getBytes());
        entity.setMid(System.getProperty("mid", "123456789012345").getBytes());
        entity.setSn(System.getProperty("sn", "SN0001").getBytes());
        entity.setTimeOut(Integer.getInteger("timeOut", 60));

        CountDownLatch finished = new CountDownLatch(1);
        int ret = DownloadFlow.getInstance().startLoadKey(RuntimeEnvironment.getApplication(), entity,
                (code, resultEntity) -> {
                    report(code, resultEntity);
                    finished.countDown();
                });
        if (ret != 0) {
            report(ret, null);
            return;
        }
        // the main looper runs in step with the clock, as an app's main thread would
        while (!finished.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void report(int code, DownloadFlowResultEntity resultEntity) {
        System.out.println("result: " + code);
        if (resultEntity != null) {
            System.out.println("algorithm mode: " + resultEntity.getAlgorithmModeEnum());
            System.out.println("KCV: " + ByteUtils.byteArray2HexString(resultEntity.getKeyCheckValue()));
            System.out.println("additional info: " + ByteUtils.byteArray2HexString(resultEntity.getAdditionalInfo()));
        }
    }
}
