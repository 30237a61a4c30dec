package com.britelix.ucam_twz.device;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.britelix.utils.MainUtils;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;

import tortenia.com.GPCamLib.CamWrapper;

/**
 * Test rule for the camera screens: before each test the stand-in camera reset with its card in a
 * fresh folder, and the album empty; after it the camera disconnected, so that no clip it records
 * lands on the next test's card.
 */
public final class CamTestEnv extends ExternalResource {
    private final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Public so tests can look at what the camera writes there.
     */
    public File card;
    public CamWrapper cam;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        card = tmp.newFolder("card");
        File album = new File(MainUtils.MEDIA_FOLDER);
        album.mkdirs();
        // Empties the album so each test sees only the files it produced.
        for (File f : album.listFiles()) {
            f.delete();
        }
        cam = CamWrapper.getComWrapperInstance();
        // Removes a callback set by an earlier test so it is not called during this one.
        cam.setStatusCallback(null);
        cam.GPCamDisconnect(); // before the card changes: a clip being recorded goes to its own card
        System.setProperty("gpcam.card", card.getAbsolutePath());
        // Clearing gpcam.power, the status and the three lists undoes what an earlier test left
        // behind.
        System.clearProperty("gpcam.power");
        cam.clearStatus();
        cam.clearDeviceList();
        cam.clearDeviceApList();
    }

    @Override
    protected void after() {
        cam.GPCamDisconnect();
        // Deletes the card folder together with anything the camera wrote into it.
        tmp.delete();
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
        // From here on the WifiManager reports this connection.
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Joins the camera and leaves it as the live view does (address, download folder, its id and firmware read), without its screen. */
    public CamWrapper connect() {
        cam.setStreamingIp("127.0.0.1");
        cam.GPCamConnectToDevice("127.0.0.1", 8081);
        // The connection completes asynchronously, so the wait runs until GPCamGetStatus returns 2
        // and fails after 5 s.
        waitFor(5000, () -> cam.GPCamGetStatus() == 2);
        cam.SetGPCamSetDownloadPath(MainUtils.getCacheVideoPath(RuntimeEnvironment.getApplication()));
        // Static fields the live view would have filled from the camera; DeviceServiceTest's
        // firmware check relies on these values.
        CamWrapper.m_DeviceId = "10010001";
        CamWrapper.m_Firmware = "DVR_V1.0_100";
        return cam;
    }
}
