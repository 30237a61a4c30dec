/*
 * Checks the Device tab on a guest's main screen. Its status text follows the camera access-point
 * list when the UPDATE_DEVICE broadcast arrives and again when the tab is shown. Its two buttons
 * open the live view and the tutorials. CamTestEnv resets the camera singleton and its lists
 * first, so the tab starts with no camera.
 */
package com.britelix.ucam_twz.device;

import static com.britelix.ucam_twz.TestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.britelix.ucam_twz.MainTabActivity;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.gpcam.GPCamPreviewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tortenia.com.GPCamLib.CamWrapper;

@RunWith(RobolectricTestRunner.class)
public class DeviceBeginFrameTest {
    @Rule
    public final CamTestEnv camera = new CamTestEnv();

    @Test
    public void tabShowsCameraStateAndOpensLiveViewAndTutorials() throws Exception {
        CamWrapper cam = camera.cam;
        // a guest's main screen starts on the Device tab
        MainTabActivity host = openMain(true);
        TextView status = (TextView) host.findViewById(R.id.net_status_text);
        assertEquals(host.getString(R.string.device_mode_wifi), ((TextView) host.findViewById(R.id.device_title)).getText().toString());
        assertEquals(host.getString(R.string.device_no_connected), status.getText().toString());

        // The service's WiFi scan found a camera's access point and says so.
        cam.addToDeviceApList("DVR_TEST", "DVR_TEST");
        // The broadcast and the looper idle after it make the tab re-read the list right away.
        host.sendBroadcast(new Intent("com.britelix.carcamera.ucam_twz.UPDATE_DEVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.device_connected), status.getText().toString());

        // Shown again after the camera went away: refreshed.
        cam.clearDeviceApList();
        // No broadcast this time; switching away and back alone must refresh the status from the
        // emptied list.
        host.findViewById(R.id.tab_user).performClick();
        host.findViewById(R.id.tab_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.device_no_connected), status.getText().toString());

        host.findViewById(R.id.device_enter).performClick();
        // getNextStartedActivity consumes the intent, so the next call sees only the one the help
        // button started.
        assertEquals(GPCamPreviewActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        host.findViewById(R.id.device_help).performClick();
        assertEquals(DeviceGuideActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
