/*
 * Checks that DownloadFlow.startLoadKey turns down bad arguments with DownloadResult.Err_Parameter
 * before it begins a session, and checks the version string that getCurrentVersion reports. Both
 * tests run under Robolectric to get an application Context.
 */
package com.dorvovan.downloadkey.downloadflow;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    /**
     * Any call to this listener fails the test, so every rejected start must return its code at
     * once and never reach the callback.
     */
    private final DownloadFlowProcessListener listener = (ret, entity) -> {
        throw new AssertionError("a rejected start must not finish");
    };

    /**
     * Fills the entity with initParameter and sets only tmkIndex, so each case below changes a
     * single thing.
     */
    private static DownloadFEntity entity(int tmkIndex) {
        DownloadFEntity entity = new DownloadFEntity();
        entity.initParameter();
        entity.setTmkIndex(tmkIndex);
        return entity;
    }

    @Test
    public void startLoadKeyRejectsMissingArgumentsAndTmkIndexOutOfRange() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadFlow flow = DownloadFlow.getInstance();
        assertEquals(DownloadResult.Err_Parameter, flow.startLoadKey(context, null, listener));
        assertEquals(DownloadResult.Err_Parameter, flow.startLoadKey(context, entity(0), null));
        assertEquals(DownloadResult.Err_Parameter, flow.startLoadKey(null, entity(0), listener));
        // Both -1 and 100 are refused as tmkIndex values.
        assertEquals(DownloadResult.Err_Parameter, flow.startLoadKey(context, entity(-1), listener));
        assertEquals(DownloadResult.Err_Parameter, flow.startLoadKey(context, entity(100), listener));
    }

    @Test
    public void currentVersion() {
        assertEquals("1.0.3", DownloadFlow.getInstance().getCurrentVersion());
    }
}
