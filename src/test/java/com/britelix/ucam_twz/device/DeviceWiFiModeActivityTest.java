/*
 * Drives the device WiFi setup screens under Robolectric: the mode chooser, the hotspot setup
 * screen and the screen that joins a camera's own WiFi from a scan list. A WifiManager shadow lets
 * each test decide whether the phone's hotspot is on and whether reconnecting succeeds. setUp
 * clears both flags, because they are static and would otherwise carry over between tests. Tests
 * fake the phone's current network with joined, build an activity, click its views and then read
 * which screen it started next through started.
 */
package com.britelix.ucam_twz.device;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.gpcam.GPCamPreference;
import com.britelix.ucam_twz.device.gpcam.GPCamPreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

/**
 * Installs HotspotShadow for every test in the class, so the WifiManager taken from the
 * application answers through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWiFiModeActivityTest.HotspotShadow.class)
public class DeviceWiFiModeActivityTest {
    /** The phone's WiFi with a hotspot switch that the test flips, and a camera that may be out of reach. */
    @Implements(WifiManager.class)
    public static class HotspotShadow extends ShadowWifiManager {
        /**
         * Static so a test can set it without holding the shadow instance.
         */
        static boolean sHotspot;
        /**
         * When true, reconnect fails, which leaves the phone on whatever network joined last set.
         */
        static boolean sCameraOutOfReach;

        @Implementation
        protected boolean isWifiApEnabled() {
            return sHotspot;
        }

        @Implementation
        protected boolean reconnect() {
            // The short circuit means the stock shadow's reconnect is never reached while the
            // camera is out of reach.
            return !sCameraOutOfReach && super.reconnect();
        }
    }

    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HotspotShadow.sHotspot = false;
        HotspotShadow.sCameraOutOfReach = false;
        // Its shadow is the HotspotShadow installed by @Config, so setScanResults and
        // setConnectionInfo below go through it.
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Granted before any activity is built, so the screens find both location permissions
        // already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Makes the WifiManager report the phone as connected to this SSID, with network id 1 instead
     * of the shadow's default.
     */
    private void joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static String started(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns the class name for an explicit intent, the action for an implicit one, and null
        // if nothing was started. getNextStartedActivity consumes the intent, so a second call
        // sees only later starts.
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    @Test
    public void chooserStoresTheModeAndOpensItsSetupScreen() {
        DeviceSelectWiFiModeActivity a = Robolectric.buildActivity(DeviceSelectWiFiModeActivity.class).setup().get();
        // The plain WiFi option starts out selected.
        assertTrue(a.findViewById(R.id.device_wifi).isSelected());
        a.findViewById(R.id.device_wifiap).performClick();
        // The mode is stored on the click itself, before Next is pressed: the hotspot option
        // stores 1.
        assertEquals(1, AppPreference.get().getDevceWifiMode());
        assertTrue(a.findViewById(R.id.device_wifiap).isSelected());
        assertFalse(a.findViewById(R.id.device_wifi).isSelected());
        a.findViewById(R.id.device_next).performClick();
        assertEquals(DeviceWiFiApModeActivity.class.getName(), started(a));
        // Next both opens the chosen setup screen and finishes the chooser.
        assertTrue(a.isFinishing());

        // A fresh chooser covers the other branch, where the WiFi option leads to
        // DeviceWiFiModeActivity.
        a = Robolectric.buildActivity(DeviceSelectWiFiModeActivity.class).setup().get();
        a.findViewById(R.id.device_wifi).performClick();
        a.findViewById(R.id.device_next).performClick();
        assertEquals(DeviceWiFiModeActivity.class.getName(), started(a));
    }

    @Test
    public void hotspotSetupOpensTheLiveViewOnceTheHotspotIsOn() {
        ActivityController<DeviceWiFiApModeActivity> c = Robolectric.buildActivity(DeviceWiFiApModeActivity.class).setup();
        c.get().findViewById(R.id.device_setwifiap).performClick();
        assertEquals("com.android.settings.TetherSettings", started(c.get()));
        // A pause and resume stand for coming back from the system screen; with the hotspot still
        // off, nothing is started.
        c.pause().resume();
        assertEquals(null, started(c.get()));
        HotspotShadow.sHotspot = true;
        c.pause().resume();
        // Once isWifiApEnabled reports true, the next resume opens the live view and finishes the
        // setup screen.
        assertEquals(GPCamPreviewActivity.class.getName(), started(c.get()));
        assertTrue(c.get().isFinishing());
    }

    /** On the home WiFi, the camera's WiFi is picked from the list and its password given. */
    private DeviceWiFiModeActivity askToJoinTheCamera() {
        joined("HOME");
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HOME", "00:00:00:00:00:01", "[WPA2]", -40, 2412),
                ShadowScanResult.newInstance("DVR_CAM1", "00:00:00:00:00:02", "[WPA2]", -50, 2437)));
        DeviceWiFiModeActivity a = Robolectric.buildActivity(DeviceWiFiModeActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.wifi_list);
        // The list fills asynchronously, so the test polls before counting; only the camera
        // network is expected, not HOME.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built straight from the adapter, so its password field and connect button can
        // be used.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.wifi_connect).getVisibility());
        ((EditText) row.findViewById(R.id.ssidpass)).setText("pass1234");
        row.findViewById(R.id.ssidconnect).performClick();
        waitFor(() -> wifi.getConfiguredNetworks().size() == 1);
        // The stored SSID is wrapped in double quotes, the form WifiConfiguration uses.
        assertEquals("\"DVR_CAM1\"", wifi.getConfiguredNetworks().get(0).SSID);
        return a;
    }

    @Test
    public void joinTheCamerasWiFi() throws Exception {
        DeviceWiFiModeActivity a = askToJoinTheCamera();
        // Reporting the camera's SSID as the current network is what lets the screen move on to
        // the live view.
        joined("DVR_CAM1");
        String[] next = new String[1];
        // The array slot carries the result out of the lambda, because started consumes the intent
        // and cannot be asked twice.
        waitFor(() -> (next[0] = started(a)) != null);
        assertEquals(GPCamPreviewActivity.class.getName(), next[0]);
        assertEquals("pass1234", GPCamPreference.get().getGpWiFiPassWord("DVR_CAM1"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void stillOnTheHomeWiFiIsNoJoin() {
        // Reconnect fails and the phone stays on HOME, so the join must end in the not-connected
        // toast.
        HotspotShadow.sCameraOutOfReach = true;
        DeviceWiFiModeActivity a = askToJoinTheCamera();
        waitForToast(a.getString(R.string.ucam_not_connect));
        assertEquals(null, started(a));
        assertEquals("12345678", GPCamPreference.get().getGpWiFiPassWord("DVR_CAM1")); // the default: nothing saved
        assertFalse(a.isFinishing());
    }
}
