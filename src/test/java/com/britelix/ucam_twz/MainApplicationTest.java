/*
 * Checks MainApplication's startup and runtime duties under Robolectric. On create it makes the
 * update, download and cached-video folders and trims the icon cache. DeviceService is started and
 * stopped along with GPCamPreviewActivity's visibility. Switching the network on and straight back
 * off leaves exactly one registered callback. The tests share Robolectric's application object,
 * and the shadow class below applies only to the test that names it in @Config.
 */
package com.britelix.ucam_twz;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;

import com.britelix.ucam_twz.device.DeviceService;
import com.britelix.ucam_twz.device.gpcam.GPCamPreviewActivity;
import com.britelix.utils.MainUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;

import tortenia.com.GPCamLib.CamWrapper;

/** The application: folders, cache trimming, the device service during the live view. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void foldersAreMadeAndCachesTrimmed() throws Exception {
        // This is the instance Robolectric already created, so the onCreate call below runs
        // startup a second time over the files seeded here.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File icons = new File(MainUtils.getCachePath(app), "icon");
        icons.mkdirs();
        // Seeds 105 files with the .jpgs suffix; the wait below expects exactly 100 to remain, so
        // startup must remove five.
        for (int i = 0; i < 105; i++) {
            new File(icons, i + ".jpgs").createNewFile();
        }
        app.onCreate();
        // Polled because the trimming and folder creation may finish off the main thread; waitFor
        // fails after 20 s.
        waitFor(() -> icons.list().length == 100 && new File(MainUtils.getUpdatePath(app)).isDirectory()
                && new File(MainUtils.getDownLoadPath(app)).isDirectory() && new File(MainUtils.getCacheVideoPath(app)).isDirectory());
    }

    @Test
    public void theDeviceServiceRunsWhileTheLiveViewShows() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        // A bind to DeviceService is answered with the real service's binder, so the live view's
        // bind call succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class), service.onBind(null));
        ActivityController<GPCamPreviewActivity> live = Robolectric.buildActivity(GPCamPreviewActivity.class).setup();
        // setup() runs create, start and resume, after which the first started service must be
        // DeviceService.
        assertEquals(DeviceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Pausing and stopping the live view must stop the service again; destroy comes only after
        // that check.
        live.pause().stop();
        assertEquals(DeviceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        live.destroy();
        // Disconnects the shared camera singleton so a connection the live view opened does not
        // carry into later tests.
        CamWrapper.getComWrapperInstance().GPCamDisconnect();
    }

    /** The framework refuses a network callback that is still registered. */
    @Implements(ConnectivityManager.class)
    public static class OneRequestShadow extends ShadowConnectivityManager {
        @Implementation
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            // Registering the same callback object twice throws here, so the test below fails if
            // switching back re-requests with a callback that is still registered.
            if (getNetworkCallbacks().contains(callback)) {
                throw new IllegalArgumentException("NetworkCallback was already registered");
            }
            super.requestNetwork(request, callback);
        }
    }

    @Test
    @Config(shadows = OneRequestShadow.class)
    public void theNetworkIsSwitchedBackBeforeTheRequestedOneCameUp() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // True then false at once, so the switch back happens before any requested network became
        // available; one callback afterwards shows it was neither lost nor added twice.
        app.SetNetWork(true);
        app.SetNetWork(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }
}
