package com.britelix.ucam_twz.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.britelix.utils.MainUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import tortenia.com.GPCamLib.CamWrapper;

/**
 * Test setup for the camera screens: the stand-in camera
 * reset with its card in the given folder, and the phone's WiFi joined to the camera's access point
 * at a loopback address (the live view then talks to 127.0.0.1 only). The album starts empty.
 */
public final class CamTestEnv {
    private CamTestEnv() {
    }

    public static CamWrapper reset(File card) {
        File album = new File(MainUtils.MEDIA_FOLDER);
        album.mkdirs();
        for (File f : album.listFiles()) {
            f.delete();
        }
        CamWrapper cam = CamWrapper.getComWrapperInstance();
        cam.setStatusCallback(null);
        cam.GPCamDisconnect(); // before the card changes: a clip being recorded goes to its own card
        System.setProperty("gpcam.card", card.getAbsolutePath());
        System.clearProperty("gpcam.power");
        cam.clearStatus();
        cam.clearDeviceList();
        cam.clearDeviceApList();
        return cam;
    }

    /** The phone on the camera's WiFi "DVR_TEST" with the address 127.0.0.5. */
    public static void joinCameraWifi() throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(info);
        s.setSSID("DVR_TEST");
        s.setNetworkId(1);
        s.setSupplicantState(SupplicantState.COMPLETED);
        s.setInetAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 5}));
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Joins the camera the way the live view does (address, download folder), without its screen. */
    public static void connect(final CamWrapper cam) throws Exception {
        cam.setStreamingIp("127.0.0.1");
        cam.GPCamConnectToDevice("127.0.0.1", 8081);
        if (!waitFor(5000, () -> cam.GPCamGetStatus() == 2)) {
            throw new AssertionError("camera did not connect");
        }
        cam.SetGPCamSetDownloadPath(MainUtils.getCacheVideoPath(RuntimeEnvironment.getApplication()));
    }

    /** Runs the main looper, in step with real time, until the condition holds or the time is up. */
    public static boolean waitFor(long ms, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
