/*
 * Tests the firmware upgrade flow. The settings list's upgrade row opens GPFWUpgradeActivity,
 * which downloads the image from BackendServer into the cache. Then, within 21 seconds of
 * main-looper time, it leaves the camera at status 0, deletes the image and shows the reboot
 * toast. After the camera is rejoined, the live view reads the new version and a second upgrade
 * screen finishes at once. Other tests cover a camera error during the upgrade and the static
 * checkNewVersion and getBinInfo on their own.
 */
package com.britelix.ucam_twz.device.gpcam;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.CamTestEnv;
import com.britelix.ucam_twz.device.DeviceService;
import com.britelix.utils.MainUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubs.server.BackendServer;
import tortenia.com.GPCamLib.CamWrapper;

@RunWith(RobolectricTestRunner.class)
public class GPFWUpgradeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final CamTestEnv camera = new CamTestEnv();
    private Application app;
    private CamWrapper cam;

    @Before
    public void connect() throws Exception {
        BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        cam = camera.connect();
    }

    @Test
    public void checkDownloadAndUploadToTheCamera() throws Exception {
        GPCamSettingsActivity settings = Robolectric.buildActivity(GPCamSettingsActivity.class).setup().get();
        waitFor(() -> settings.getPreferenceScreen().getPreferenceCount() == 11);
        // Row 10 is the firmware upgrade row, the last of the 11.
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 10, 10);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(GPFWUpgradeActivity.class.getName(), i.getComponent().getClassName());

        GPFWUpgradeActivity fw = Robolectric.buildActivity(GPFWUpgradeActivity.class, i).setup().get();
        TextView text = (TextView) fw.findViewById(R.id.upgrade_text);
        String done = app.getString(R.string.FWUpgrade_download_sucess);
        waitFor(() -> done.contentEquals(text.getText()));
        // The downloaded image is saved under the cache's gpcamver folder, named by its version.
        File bin = new File(MainUtils.getCachePath(app) + "/gpcamver/DVR_V1.0_101");
        assertTrue(bin.isFile());
        // Moves the main looper's clock on 21 seconds, so delayed steps posted there run without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(0, cam.GPCamGetStatus());
        assertFalse(bin.exists());
        assertEquals(app.getString(R.string.FWUpgrade_reboot), ShadowToast.getTextOfLatestToast());

        // The camera comes back with the firmware it took: the live view reads the new version, and the
        // upgrade is no longer offered.
        CamTestEnv.joinCameraWifi();
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        // The live view needs the service bound again, as in GPCamPreviewActivityTest's setUp.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class), service.onBind(null));
        ActivityController<GPCamPreviewActivity> live = Robolectric.buildActivity(GPCamPreviewActivity.class).setup();
        waitFor(() -> cam.GPCamGetStatus() == 2 && "DVR_V1.0_101".equals(GPCamPreference.get().getGpCamVersion()));
        assertEquals("DVR_V1.0_101", cam.getFirmware());
        // Started with no extras, the screen checks on its own and finishes with the app_new
        // toast, since the camera already has version 101.
        GPFWUpgradeActivity again = Robolectric.buildActivity(GPFWUpgradeActivity.class).setup().get();
        waitFor(again::isFinishing);
        assertEquals(app.getString(R.string.app_new), ShadowToast.getTextOfLatestToast());
        live.pause().stop().destroy();
    }

    @Test
    public void aCameraErrorAbandonsTheUpgrade() throws Exception {
        File json = new File(MainUtils.getCachePath(app), "update_gcam.json");
        // A cached check reply with code 1; the error must delete this file.
        MainUtils.saveJsonText(json.getPath(), "{\"code\":1}");
        File bin = tmp.newFile();
        // The image is SPII followed by 200000 'f' characters, 200004 characters in all.
        MainUtils.saveJsonText(bin.getPath(), "SPII" + new String(new char[200000]).replace('\0', 'f'));
        GPFWUpgradeActivity fw = Robolectric.buildActivity(GPFWUpgradeActivity.class,
                new Intent().putExtra("path", bin.getPath())).setup().get();
        // This status notice must end the upgrade with the FWUpgrade_failed5 toast and leave the
        // camera at status 0.
        fw.onStatus(2, 3, 5, 1, 2, new byte[]{(byte) 0xC0, (byte) 0xFF});
        waitFor(fw::isFinishing);
        assertEquals(app.getString(R.string.FWUpgrade_failed5), ShadowToast.getTextOfLatestToast());
        assertFalse(json.exists());
        assertEquals(0, cam.GPCamGetStatus());
    }

    @Test
    public void versionsCompareByTheirLastNumber() {
        // Only the number after the last underscore is compared: 100 to 101 is newer; equal,
        // non-numeric (beta) or empty current versions are not.
        assertTrue(GPFWUpgradeActivity.checkNewVersion("DVR_V1.0_100", "DVR_V1.0_101"));
        assertFalse(GPFWUpgradeActivity.checkNewVersion("DVR_V1.0_101", "DVR_V1.0_101"));
        assertFalse(GPFWUpgradeActivity.checkNewVersion("DVR_V1.0_100", "DVR_V1.0_beta"));
        assertFalse(GPFWUpgradeActivity.checkNewVersion("", "DVR_V1.0_101"));
    }

    @Test
    public void serverReplyWithoutAllFieldsGivesNoUpdate() throws Exception {
        File json = tmp.newFile();
        // The first reply has code 1 and lacks new_version, update and md5; the second has every
        // field but code 0. Both give null.
        MainUtils.saveJsonText(json.getPath(), "{\"code\":1,\"id\":\"10010001\",\"url\":\"x\"}");
        assertNull(GPFWUpgradeActivity.getBinInfo(json.getPath()));
        MainUtils.saveJsonText(json.getPath(), "{\"code\":0,\"id\":\"1\",\"url\":\"x\",\"new_version\":\"a_2\",\"update\":\"1\",\"md5\":\"m\"}");
        assertNull(GPFWUpgradeActivity.getBinInfo(json.getPath()));
    }
}
