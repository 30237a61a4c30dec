/*
 * Opens DeviceGuideActivity against BackendServer and waits for its list to fill with three
 * tutorials from the server. It then checks a row's title and that row's cached thumbnail. A click
 * on the row must start VideoActivity with that video's url.
 */
package com.britelix.ucam_twz.device;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.VideoActivity;
import com.britelix.utils.MainUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceGuideActivityTest {

    @Test
    public void tutorialsFromTheServerOpenTheirVideo() throws Exception {
        BackendServer.start();
        final DeviceGuideActivity guide = Robolectric.setupActivity(DeviceGuideActivity.class);
        final ListView list = (ListView) guide.findViewById(R.id.device_first_media_listview);
        // The list fills in the background, so its count is polled for up to 10 s; the placeholder
        // for no videos must then be gone.
        waitFor(10000, () -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, guide.findViewById(R.id.device_no_video).getVisibility());
        // The list gets no layout pass on its own here; measuring and laying it out 2000 pixels
        // tall creates the row views, so getChildAt(1) is not null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View row = list.getChildAt(1);
        assertEquals("Connect to the camera WiFi", ((TextView) row.findViewById(R.id.device_media_title)).getText().toString());
        // The rows' thumbnails are fetched and kept as <cache>/thumb/<name>s.
        final File thumbs = new File(MainUtils.getCachePath(guide), "thumb");
        // The second row's thumbnail; the file appearing shows the background fetch has written
        // it.
        waitFor(10000, () -> new File(thumbs, "p2.jpgs").exists());

        // Position 1 and id 1 match the row read above.
        list.performItemClick(row, 1, 1);
        Intent play = shadowOf(guide).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("url").endsWith("/files/v1.mp4"));
    }
}
