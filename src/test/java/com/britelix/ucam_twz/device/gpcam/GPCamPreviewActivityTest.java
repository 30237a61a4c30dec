/*
 * Runs the camera live view against the simulated camera from CamTestEnv and a local
 * BackendServer. setUp writes one clip onto the simulated card, joins the camera's WiFi and hands
 * bindService a real DeviceService binder. Tests then wait on the activity's readiness and visible
 * views, press its buttons, and check what it leaves behind: GPCamPreference values, CamWrapper
 * statics, files in the phone's media folder and album broadcasts. tearDown takes any live view
 * through pause, stop and destroy, so it does not outlive its test.
 */
package com.britelix.ucam_twz.device.gpcam;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.CamTestEnv;
import com.britelix.ucam_twz.device.DeviceService;
import com.britelix.utils.MainUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubs.server.BackendServer;
import tortenia.com.GPCamLib.CamWrapper;

@RunWith(RobolectricTestRunner.class)
public class GPCamPreviewActivityTest {
    /**
     * Gives each test a fresh simulated camera, with its card folder at camera.card and its
     * wrapper at camera.cam.
     */
    @Rule
    public final CamTestEnv camera = new CamTestEnv();
    private ActivityController<GPCamPreviewActivity> controller;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // One 4096-byte clip sits on the card before connecting; the file-browser test later
        // counts it as the first of two files.
        Files.write(new File(camera.card, "MOVI0001.mov").toPath(), new byte[4096]);
        CamTestEnv.joinCameraWifi();
        Application app = RuntimeEnvironment.getApplication();
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        // Robolectric answers the activity's bindService for DeviceService with this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private File[] album(String ext) {
        // Lists the saved photos or clips by extension; listFiles returns null if the media folder
        // is not a directory.
        return new File(MainUtils.MEDIA_FOLDER).listFiles((d, n) -> n.endsWith(ext));
    }

    /**
     * Broadcasts are not consumed, so the count only grows: 1 after the photo and 2 once the phone
     * clip is saved.
     */
    private int albumUpdates(Application app) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += "com.britelix.carcamera.ucam_twz.UPDATE_PHOTO".equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void connectsShowsLiveViewTakesPhotoAndRecordsOnThePhone() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        new File(camera.card, "rear").mkdir(); // a camera with a rear sensor
        controller = Robolectric.buildActivity(GPCamPreviewActivity.class).setup();
        final GPCamPreviewActivity pv = controller.get();
        // The service runs while the live view is shown.
        Intent started = shadowOf(app).getNextStartedService();
        // The service start is read from the started-services queue, separately from started
        // activities.
        assertEquals(DeviceService.class.getName(), started.getComponent().getClassName());

        // Joins the camera at a.b.c.1 of the phone's address and shows its stream.
        waitFor(15000, () -> pv.isVideoReady()
                && pv.findViewById(R.id.gpcam_connect_buttom).getVisibility() == View.GONE);
        assertEquals(2, camera.cam.GPCamGetStatus());
        // Here the phone's address is loopback, so a.b.c.1 works out to 127.0.0.1.
        assertEquals("127.0.0.1", CamWrapper.m_StreamingIp);
        assertEquals("127.0.0.1", GPCamPreference.get().getServerAddr());
        // What the camera says about itself is kept (the firmware check and the device list use it).
        assertEquals("10010001", GPCamPreference.get().getGpCamDeviceId());
        assertEquals("DVR_V1.0_100", GPCamPreference.get().getGpCamVersion());
        assertEquals("02:1a:2b:3c:4d:5e", GPCamPreference.get().getGpCamLastDevice());
        // The camera's status notice shows its state over the video: recording, a 32 GB card.
        pv.onStatus(0, 2, 0, 8, 2, new byte[2]);
        // The status update is posted to the main looper, so idling it runs the UI change before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pv.findViewById(R.id.gpcam_status).getVisibility());
        assertEquals(View.VISIBLE, pv.findViewById(R.id.gpcam_record_anim).getVisibility());
        // Checks which resource the SD card icon was created from, not its pixels.
        assertEquals(R.drawable.ic_sd_32, shadowOf(((ImageView) pv.findViewById(R.id.gpcam_sd_size)).getDrawable()).getCreatedFromResId());

        // Two sensors: the rear picture is shown, and the switch swaps main and inset picture.
        waitFor(3000, () -> pv.findViewById(R.id.rear_video_view).getVisibility() == View.VISIBLE);
        pv.findViewById(R.id.gpcam_switch_ll).performClick();
        // The swap is confirmed through the wrapper's static camera status, not through the views.
        waitFor(3000, () -> CamWrapper.m_nCamStatus == 3);

        // A photo from the camera lands in the album.
        pv.findViewById(R.id.gpcam_takepicture_ll).performClick();
        // Also waits for mbTakePicRuuning to clear, so the record click is not issued while the
        // photo is still being taken.
        waitFor(10000, () -> album(".jpg").length == 1 && !pv.mbTakePicRuuning);
        assertTrue(album(".jpg")[0].length() > 0);
        assertEquals(1, albumUpdates(app));

        // A clip recorded on the phone from the stream.
        pv.findViewById(R.id.gpcam_takevideo_ll).performClick();
        // isRecord is true right after the click; the timer text appears later, hence the wait.
        assertTrue(pv.isRecord());
        final TextView time = (TextView) pv.findViewById(R.id.gpcam_record);
        waitFor(3000, () -> time.getVisibility() == View.VISIBLE
                && time.getText().toString().startsWith(pv.getString(R.string.ucam_recording)));
        pv.findViewById(R.id.gpcam_takevideo_ll).performClick();
        // The second click stops recording, and the clip ends up in the album as an .mp4.
        waitFor(10000, () -> !pv.isRecord() && album(".mp4").length == 1);
        // The timer hides and a second album broadcast follows the saved clip.
        waitFor(2000, () -> time.getVisibility() == View.GONE && albumUpdates(app) == 2);
    }

    /** The word on a placeholder button stands whole inside it: its outer columns are the button's plain colour. */
    private static void assertWordFits(Drawable button) {
        // The cast holds only for BitmapDrawable; any other drawable fails the test with
        // ClassCastException.
        Bitmap b = ((BitmapDrawable) button).getBitmap();
        int w = b.getWidth();
        // The reference fill is the pixel in the middle column of the second row.
        int fill = b.getPixel(w / 2, 1);
        int word = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < w; x++) {
                int c = b.getPixel(x, y);
                // A pixel counts as plain when its summed red, green and blue difference from the
                // fill is under 48, so slight shading still matches.
                boolean plain = Math.abs(Color.red(c) - Color.red(fill)) + Math.abs(Color.green(c) - Color.green(fill))
                        + Math.abs(Color.blue(c) - Color.blue(fill)) < 48;
                // For a 120-pixel-wide button, w/12 is 10, so columns 0 to 9 and 110 to 119 are
                // checked.
                if (x < w / 12 || x >= w - w / 12) {
                    // Pixels that are not fully opaque also pass, so transparent edges do not
                    // fail; the message gives the failing x,y.
                    assertTrue(x + "," + y, plain || Color.alpha(c) < 255);
                }
                word += plain ? 0 : 1;
            }
        }
        // More than w pixels must differ from the fill (more than 120 for that button), so a blank
        // button fails.
        assertTrue(word > w);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buttonsShowTheirWordWhole() {
        controller = Robolectric.buildActivity(GPCamPreviewActivity.class).setup();
        GPCamPreviewActivity pv = controller.get();
        assertWordFits(((ImageView) pv.findViewById(R.id.gpcam_title_settings)).getDrawable());
        assertWordFits(((ImageView) ((ViewGroup) pv.findViewById(R.id.gpcam_takepicture_ll)).getChildAt(0)).getDrawable());
        assertWordFits(pv.getDrawable(R.drawable.ic_btn_pause)); // the camera file player's pause button
    }

    @Test
    public void cameraStopsRecordingForItsFilesAndTheLiveViewFollowsItsLink() throws Exception {
        controller = Robolectric.buildActivity(GPCamPreviewActivity.class).setup();
        final GPCamPreviewActivity pv = controller.get();
        waitFor(15000, () -> pv.isVideoReady()
                && pv.findViewById(R.id.gpcam_connect_buttom).getVisibility() == View.GONE);
        // One second of recording leaves a clip for the camera to close when the browser puts it
        // into playback.
        Thread.sleep(1000);

        // The file browser puts the camera into playback: the clip it was recording is closed and listed.
        pv.findViewById(R.id.gpcam_file_enter_ll).performClick();
        Intent files = shadowOf(pv).getNextStartedActivity();
        assertEquals(GpCamFileDownPlayActivity.class.getName(), files.getComponent().getClassName());
        // The live view is paused, as it would be while the file browser covers it.
        controller.pause();
        ActivityController<GpCamFileDownPlayActivity> fc = Robolectric.buildActivity(GpCamFileDownPlayActivity.class, files).setup();
        final GpCamFileDownPlayActivity dp = fc.get();
        final ListView list = (ListView) dp.findViewById(R.id.file_listview);
        // Two files: MOVI0001 from setUp and the clip closed on entering playback.
        waitFor(10000, () -> list.getAdapter().getCount() == 2 && dp.isVideoReady());
        assertEquals("MOVI0002.mov", ((GPCamFileListItem) list.getAdapter().getItem(1)).mName);
        dp.onBackPressed();
        assertTrue(dp.isFinishing());
        fc.pause().stop().destroy();

        // Back in the live view the camera records again and the stream comes back.
        controller.resume();
        // Resuming the live view must bring the camera's mode status back to 0 and the stream
        // back.
        waitFor(10000, () -> CamWrapper.m_nModeStatus == 0 && pv.isVideoReady()
                && pv.findViewById(R.id.gpcam_connect_buttom).getVisibility() == View.GONE);

        // The camera goes out of range: the live view offers to connect; it comes back: the stream restarts.
        System.setProperty("gpcam.power", "off");
        // The finally block clears the power property even if the wait fails, so the camera can
        // come back for the last wait.
        try {
            waitFor(5000, () -> pv.findViewById(R.id.gpcam_connect_buttom).getVisibility() == View.VISIBLE);
        } finally {
            System.clearProperty("gpcam.power");
        }
        waitFor(10000, () -> pv.isVideoReady()
                && pv.findViewById(R.id.gpcam_connect_buttom).getVisibility() == View.GONE);
    }

    /** The phone's hotspot is on. */
    @Implements(WifiManager.class)
    public static class HotspotOnShadow extends ShadowWifiManager {
        @Implementation
        protected boolean isWifiApEnabled() {
            // Always true, so the live view takes its hotspot path and lists the cameras it finds.
            return true;
        }
    }

    @Test
    @Config(shadows = HotspotOnShadow.class)
    public void ofTwoCamerasOnTheHotspotTheChosenOneIsJoined() throws Exception {
        camera.cam.addToDeviceList("02:00:00:00:00:02", "127.0.0.2");
        camera.cam.addToDeviceList("02:00:00:00:00:01", "127.0.0.1");
        controller = Robolectric.buildActivity(GPCamPreviewActivity.class).setup();
        waitFor(15000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list) != null);
        ListView cameras = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals(2, cameras.getCount());
        // Each dialog row is a map holding the camera's MAC under "hide"; the row is found by that
        // value, so the test does not depend on list order.
        int chosen = "02:00:00:00:00:01".equals(((Map<?, ?>) cameras.getItemAtPosition(0)).get("hide")) ? 0 : 1;
        cameras.performItemClick(cameras.getAdapter().getView(chosen, null, cameras), chosen, chosen);
        waitFor(15000, () -> camera.cam.GPCamGetStatus() == 2);
        // The chosen camera's address, not the other one's, becomes the server address.
        assertEquals("127.0.0.1", GPCamPreference.get().getServerAddr());
    }
}
