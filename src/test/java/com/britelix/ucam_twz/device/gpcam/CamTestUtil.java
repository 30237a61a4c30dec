package com.britelix.ucam_twz.device.gpcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.britelix.utils.MainUtils;

import java.io.File;
import java.util.concurrent.Callable;

import tortenia.com.GPCamLib.CamWrapper;

/** Test helper: connects the camera stand-in as the live view leaves it, and waits on its acks. */
public final class CamTestUtil {
    private CamTestUtil() {
    }

    /** A fresh card in dir, the app's download folder, a connection to a camera on the phone's hotspot. */
    public static CamWrapper connect(Context ctx, File card) throws Exception {
        System.clearProperty("gpcam.power");
        System.setProperty("gpcam.card", card.getAbsolutePath());
        card.mkdirs();
        CamWrapper cam = CamWrapper.getComWrapperInstance();
        cam.GPCamDisconnect();
        cam.clearStatus();
        cam.SetGPCamSetDownloadPath(MainUtils.getCacheVideoPath(ctx));
        cam.setStreamingIp("127.0.0.7");
        cam.GPCamConnectToDevice("127.0.0.7", 8081);
        waitFor(() -> cam.GPCamGetStatus() == 2);
        CamWrapper.m_DeviceId = "10010001";
        CamWrapper.m_Firmware = "DVR_V1.0_100";
        return cam;
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
