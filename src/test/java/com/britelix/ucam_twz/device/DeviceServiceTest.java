/*
 * Runs DeviceService against CamTestEnv's camera and BackendServer in a single flow. A WiFi scan
 * result becomes a camera access point, and a UDP announcement on port 8080 adds a camera to the
 * device list and triggers an UPDATE_DEVICE broadcast. A connected camera then receives status
 * messages every 2 s, and checkUpdateGPCam downloads a newer firmware file into the cache. Each
 * step builds on state left in the camera singleton, so the order matters.
 */
package com.britelix.ucam_twz.device;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.britelix.ucam_twz.device.gpcam.GPCamPreference;
import com.britelix.utils.MainUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.BackendServer;
import tortenia.com.GPCamLib.CamWrapper;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    @Rule
    public final CamTestEnv camera = new CamTestEnv();
    /**
     * Kept so tearDown can destroy the service even when the test fails partway through.
     */
    private ServiceController<DeviceService> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Counts the UPDATE_DEVICE broadcasts sent so far; all earlier sends stay recorded, so the
     * test compares the count before and after an event.
     */
    private int updates(Application app) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += "com.britelix.carcamera.ucam_twz.UPDATE_DEVICE".equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void findsCamerasSendsThemGpsAndFetchesTheirFirmware() throws Exception {
        BackendServer.start();
        final Application app = RuntimeEnvironment.getApplication();
        CamWrapper cam = camera.cam;
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("DVR_CAR2", "02:00:00:00:00:02", "[WPA2-PSK]", -50, 2412)));
        // The assertion right after startCommand shows the scan result is turned into an access
        // point without waiting.
        controller = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);

        // Its WiFi scan finds a camera's access point, and the Device tab is told.
        assertTrue(cam.getDeviceApList().containsKey("DVR_CAR2"));
        final int before = updates(app);
        // A camera on the phone's hotspot announces itself.
        byte[] hello = {'G', 'P', 'L', 'U', 'S', 127, 0, 0, 9, 0x02, 0x1a, 0x2b, 0x3c, 0x4d, 0x5f};
        // The packet is sent again on every poll round, so one sent before the service's socket
        // listens is simply repeated; the wait ends when the device list maps 02:1a:2b:3c:4d:5f to
        // 127.0.0.9.
        waitFor(5000, () -> {
            try (DatagramSocket s = new DatagramSocket()) {
                s.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), 8080));
            }
            return "127.0.0.9".equals(cam.getDeviceList().get("02:1a:2b:3c:4d:5f"));
        });
        // That discovery must also send a new UPDATE_DEVICE broadcast within a second.
        waitFor(1000, () -> updates(app) > before);

        // Connected in record mode: the phone's position goes to the camera every 2 s.
        camera.connect();
        final AtomicInteger gps = new AtomicInteger();
        // Counts status callbacks with mode 255 and id 0 into gps; two of them within 6 s fit one
        // send every 2 s, with slack.
        cam.setStatusCallback((index, type, mode, id, size, data) -> gps.addAndGet(mode == 255 && id == 0 ? 1 : 0));
        waitFor(6000, () -> gps.get() >= 2);

        // The live view's firmware check (the camera's id and version as the live view read them):
        // a newer firmware for this camera is fetched and kept.
        GPCamPreference.get().setGpCamVersion("DVR_V1.0_100");
        controller.get().checkUpdateGPCam();
        final File server = new File("stubs/server/files/DVR_V1.0_101.bin");
        final File fw = new File(MainUtils.getCachePath(app), "gpcamver/DVR_V1.0_101");
        // The server file's path is relative to the working directory; the download counts as
        // finished once the lengths match, and then the bytes are compared.
        waitFor(10000, () -> fw.length() == server.length());
        assertArrayEquals(Files.readAllBytes(server.toPath()), Files.readAllBytes(fw.toPath()));
    }
}
