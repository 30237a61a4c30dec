/*
 * Checks that VideoActivity, given a file path the media player cannot open, shows the open-failed
 * toast and finishes. ShadowMediaPlayer is told to throw for that data source, and the looper is
 * advanced 200 ms so the failure gets handled.
 */
package com.britelix.ucam_twz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.britelix.utils.MainUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void showsTheFailureToastAndClosesOnAMissingFile() {
        String missing = new File(MainUtils.MEDIA_FOLDER, "gone.mp4").getPath();
        // what the phone's player does with a file that isn't there
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such file"));
        VideoActivity act = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("url", missing)).setup().get();
        // Still open right after setup: the failure is handled in a later looper message, not
        // during creation.
        assertFalse(act.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(act.getString(R.string.client_open_video_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }
}
