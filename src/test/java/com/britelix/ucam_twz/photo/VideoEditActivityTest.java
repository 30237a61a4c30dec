/*
 * Drives the cut flow end to end. A 15 s clip in the album is opened in VideoEditActivity from its
 * row's edit button, the end of the range bar is dragged to about 12 s, and the range is played
 * and then saved. The test then checks the saved clip's length with VideoManager and that the
 * resumed album lists it. The album's thumbnail must be in ImageMemoryCache before the editor
 * starts, since the editor's preview comes from it.
 */
package com.britelix.ucam_twz.photo;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.photo.AlbumFiles.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.TabPhotoActivity;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoManager;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.RangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    @Before
    public void setUp() {
        AppPreference.get().setUserToken("token");
        AppPreference.get().setUserId("1");
        AlbumFiles.folder();
    }

    /**
     * Sends one touch event at x and at half the view's height. The event is taken from
     * MotionEvent's pool, so it is recycled once dispatched.
     */
    private static void touch(View v, int action, float x) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void savesTheChosenRangeAsANewClipInTheAlbum() throws Exception {
        File src = AlbumFiles.mp4("MOVI0001.mp4", 15, 1000000000000L);
        // Registers a 15000 ms duration for this path with the shadow MediaPlayer, and the range
        // bar later shows it as its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src.getPath()), new ShadowMediaPlayer.MediaInfo(15000, 0));

        ActivityController<TabPhotoActivity> album = Robolectric.buildActivity(TabPhotoActivity.class).setup();
        idle(200);
        ListView videos = album.get().findViewById(R.id.video_listview);
        View row = videos.getChildAt(0);
        // Waits for the row's thumbnail to be cached before clicking edit, because the editor's
        // preview is checked later and comes from that cache.
        waitFor(() -> ImageMemoryCache.get().getBitmapFromMemory(src.getPath()) != null);
        row.findViewById(R.id.video_edit).performClick();
        Intent cut = shadowOf(album.get()).getNextStartedActivity();
        assertEquals(src.getPath(), cut.getStringExtra("path"));
        // The album is paused and stopped while the editor runs, and is only started and resumed
        // again after the save, so its list is reloaded then.
        album.pause().stop();

        VideoEditActivity act = Robolectric.buildActivity(VideoEditActivity.class, cut).setup().get();
        LinearLayout strip = act.findViewById(R.id.video_cut_imagebg);
        waitFor(() -> strip.getChildCount() == 4);
        // the album's thumbnail of the clip is the preview
        assertNotNull(((ImageView) act.findViewById(R.id.video_preview)).getDrawable());
        RangeSeekBar bar = act.findViewById(R.id.video_cut_bar);
        // A new cut starts with the whole clip selected, from 0 to 15000 ms.
        assertEquals(0f, bar.getThumbValue(0), 0);
        assertEquals(15000f, bar.getThumbValue(1), 0);

        // drag the end to about 12 s
        float w = bar.getWidth();
        assertTrue(w > 0);
        // Pressing at w - 1 grabs the end thumb at the right edge. Moving to 0.8 of the width aims
        // at 0.8 × 15000 = 12000 ms, and the assertion accepts anything from 10100 to 14000 rather
        // than exactly 12000.
        touch(bar, MotionEvent.ACTION_DOWN, w - 1);
        touch(bar, MotionEvent.ACTION_MOVE, w * 0.8f);
        touch(bar, MotionEvent.ACTION_UP, w * 0.8f);
        long end = (long) bar.getThumbValue(1);
        assertTrue(String.valueOf(end), end > 10100 && end < 14000);
        // The duration label shows the range end in whole seconds; for example, an end of 12000 ms
        // is shown as makeTimeString of 12.
        assertEquals(MainUtils.makeTimeString(act, end / 1000), ((TextView) act.findViewById(R.id.duration)).getText().toString());

        // play the range: it stops at the end
        act.findViewById(R.id.play_bt).performClick();
        // 14000 ms of idle time is more than the chosen end, so playback must have stopped by
        // itself at the end. Its position may pass the end by less than 1000 ms.
        idle(14000);
        VideoPlayerView player = act.findViewById(R.id.video_view);
        assertFalse(player.isPlay());
        assertTrue(String.valueOf(player.getPosition()), player.getPosition() >= end && player.getPosition() < end + 1000);

        act.findViewById(R.id.app_menu).performClick();
        // The menu opens a dialog whose second button starts the save, and the toast with
        // video_cut_finish marks the end of that save.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt2).performClick();
        waitFor(() -> act.getString(R.string.video_cut_finish).equals(ShadowToast.getTextOfLatestToast()));

        // The saved clip is found in MEDIA_FOLDER by its name prefix, and exactly one such file
        // must exist.
        File[] made = new File(MainUtils.MEDIA_FOLDER).listFiles((d, n) -> n.startsWith("fastMOVI0001mp4"));
        assertEquals(1, made.length);
        // nativeGetPreView is used here for the length it returns, in milliseconds, as the
        // comparison with end shows.
        long length = VideoManager.get().nativeGetPreView(made[0].getPath(),
                new File(MainUtils.getCachePath(act), "t").getPath(), 1, 32, 24);
        // the range plus the 100 ms the save adds, to the frame (100 ms)
        assertTrue(length + " for " + end, Math.abs(length - (end + 100)) <= 100);

        // Resuming the album reloads its list, which then holds both the source and the new clip,
        // with the new clip at position 0.
        album.start().resume();
        idle(100);
        assertEquals(2, videos.getAdapter().getCount());
        assertEquals(made[0].getPath(), AlbumTest.path(videos, 0));
    }
}
