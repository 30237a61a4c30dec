/*
 * Drives the camera file browser against an emulated camera whose memory card is the directory
 * camera.card: root files are the front camera's and files under rear/ the rear camera's. Each
 * test lays out files with chosen modification times, opens the screen after switching the
 * camera's mode, and waits for the list to settle. The helpers reach long-press menus and confirm
 * dialogs by laying out the ListView by hand and idling the main looper. The tests cover listing
 * per tab, thumbnails, opening and caching a clip, downloading to the album, locking, deleting,
 * the timeline's grouping, and playing after a pause and resume.
 */
package com.britelix.ucam_twz.device.gpcam;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.CamTestEnv;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class GpCamFileDownPlayActivityTest {
    @Rule
    public final CamTestEnv camera = new CamTestEnv();
    /**
     * Set only by open(), so they stay null in a test that fails before it and tearDown then skips
     * the lifecycle calls.
     */
    private ActivityController<GpCamFileDownPlayActivity> controller;
    private GpCamFileDownPlayActivity dp;
    private ListView list;

    /**
     * Copies a sample photo for .jpg names and a sample clip otherwise. mkdirs creates rear/ when
     * needed, and Files.copy throws if the file already exists.
     */
    private File put(String name, String time) throws Exception {
        File f = new File(camera.card, name);
        f.getParentFile().mkdirs();
        // a short real clip or photo (the backend stand-in's media)
        Files.copy(new File("stubs/server/files/" + (name.endsWith(".jpg") ? "p1.jpg" : "v1.mp4")).toPath(), f.toPath());
        // The time is parsed in the default time zone. The list later shows this same wall-clock
        // time, and the cached copy must carry the same value.
        f.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime());
        return f;
    }

    /**
     * Every data source gets a 3000 ms duration and no preparation delay, so the activity's
     * VideoPlayerView can prepare and play clips on the emulated player.
     */
    @Before
    public void setUp() throws Exception {
        // the emulated phone's media player takes any clip as 3 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        // Takes the activity through pause, stop and destroy so it is closed before the next test
        // starts.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open() throws Exception {
        camera.connect().GPCamSendSetMode(2); // the camera leaves recording before the screen asks for its files
        controller = Robolectric.buildActivity(GpCamFileDownPlayActivity.class).setup();
        dp = controller.get();
        list = (ListView) dp.findViewById(R.id.file_listview);
    }

    private void listed(final int n) throws Exception {
        // Waits for both the row count and the activity's video readiness, because a matching
        // count alone can appear before the screen has finished its own setup.
        waitFor(10000, () -> list.getAdapter().getCount() == n && dp.isVideoReady());
    }

    private GPCamFileListItem item(int pos) {
        return (GPCamFileListItem) list.getAdapter().getItem(pos);
    }

    /** Long-press menu of a row, then the entry with that title. */
    private void menu(int pos, int title) {
        // The first layout gives the list a size and child views. setSelection then scrolls, and
        // the second measure and layout make the chosen row an attached child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.setSelection(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // getChildAt takes an index among visible rows, so the adapter position is shifted by the
        // first visible position. The call must return true, meaning a context menu was shown.
        assertTrue(list.showContextMenuForChild(list.getChildAt(pos - list.getFirstVisiblePosition())));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(dp.getString(title))) {
                // Clicks the entry whose text equals the title string, then idles the looper so
                // the menu's handler and any dialog it opens run before this returns.
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + dp.getString(title));
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_bt2).performClick();
        // Runs the work posted by the confirm button before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsOpensDownloadsDeletesAndLocksTheCamerasFiles() throws Exception {
        // The front camera gets two clips and a photo. The rear camera gets one of each, with
        // times equal to front files to show that folders, not times, keep the tabs apart.
        put("MOVI0001.mov", "2024-05-01 10:00:00");
        put("MOVI0002.mov", "2024-05-01 10:02:00");
        put("PICT0003.jpg", "2024-05-01 10:03:00");
        put("rear/MOVI0004.mov", "2024-05-01 10:00:00");
        put("rear/PICT0005.jpg", "2024-05-01 10:03:00");
        open();
        // The default tab lists only the front clips, oldest first, with times formatted as
        // yyyy-MM-dd HH:mm:ss.
        listed(2);
        assertEquals("MOVI0001.mov", item(0).mName);
        assertEquals("2024-05-01 10:02:00", item(1).mTime);
        // Each row gets the camera's thumbnail.
        waitFor(8000, () -> item(1).getThumPath() != null
                && ImageMemoryCache.get().getBitmapFromMemory(item(1).getThumPath()) != null);

        // file_pic1 and file_pic2 show front and rear photos, and file_video1 and file_video2 show
        // front and rear clips. Each switch is followed by a wait for the new row count.
        dp.findViewById(R.id.file_pic1).performClick();
        listed(1);
        assertEquals("PICT0003.jpg", item(0).mName);
        final ImageView photo = (ImageView) dp.findViewById(R.id.file_image_view);
        assertEquals(View.VISIBLE, photo.getVisibility());
        list.performItemClick(null, 0, 0);
        // Tapping a photo row loads it into the image view, and the rear-video tab button stays
        // visible afterwards.
        waitFor(5000, () -> photo.getDrawable() != null);
        assertEquals(View.VISIBLE, dp.findViewById(R.id.file_video2).getVisibility());
        dp.findViewById(R.id.file_pic2).performClick();
        listed(1);
        assertEquals("PICT0005.jpg", item(0).mName);
        dp.findViewById(R.id.file_video2).performClick();
        listed(1);
        assertEquals("MOVI0004.mov", item(0).mName);
        dp.findViewById(R.id.file_video1).performClick();
        listed(2);

        // Open: the clip comes into the cache, stamped with its time, and plays.
        final File cached = new File(MainUtils.getCacheVideoPath(dp), "MOVI0002.mov");
        // The cached copy counts as complete only when both its length and its modification time
        // match the card file, so the activity must copy the time as well as the bytes.
        list.performItemClick(null, 1, 1);
        waitFor(10000, () -> cached.length() == new File(camera.card, "MOVI0002.mov").length()
                && cached.lastModified() == new File(camera.card, "MOVI0002.mov").lastModified());
        assertEquals("MOVI0002.mov", ((TextView) dp.findViewById(R.id.app_title)).getText().toString());
        // The placeholder over the player is hidden once playback starts.
        assertEquals(View.GONE, dp.findViewById(R.id.playview_bg).getVisibility());
        final VideoPlayerView player = (VideoPlayerView) dp.findViewById(R.id.file_video_view);
        waitFor(3000, () -> player.isPlay());

        // Download: into the album, which is told.
        Application app = RuntimeEnvironment.getApplication();
        // Row 0 is MOVI0001, which has not been fetched yet, so this download comes from the
        // camera. Its length is compared with the card file once the confirm has run.
        menu(0, R.string.file_down);
        confirm();
        final File saved = new File(MainUtils.MEDIA_FOLDER, "MOVI0001.mov");
        waitFor(10000, () -> saved.length() == new File(camera.card, "MOVI0001.mov").length());
        boolean told = false;
        // Scans every broadcast the application sent for the album update action, because other
        // broadcasts may come after it.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            told |= "com.britelix.carcamera.ucam_twz.UPDATE_PHOTO".equals(i.getAction());
        }
        assertTrue(told);
        assertEquals(dp.getString(R.string.file_down_successful), ShadowToast.getTextOfLatestToast());
        // The clip already fetched for playing is copied from the cache.
        menu(1, R.string.file_down);
        // Row 1 was played above, so its download is compared with the cached copy's length.
        confirm();
        final File copied = new File(MainUtils.MEDIA_FOLDER, "MOVI0002.mov");
        waitFor(5000, () -> copied.length() == cached.length());

        // Lock: the camera keeps it, and a locked clip can't be deleted.
        menu(0, R.string.file_lock);
        // Locking changes the row's flag at once, while the camera's file status sets bit 0 for
        // file index 0 a little later.
        assertTrue(item(0).isProtected());
        waitFor(3000, () -> (camera.cam.GPCamGetFileStatus(0) & 1) == 1);
        menu(0, R.string.file_delete);
        // A locked row shows this toast instead of a confirm dialog, so the test goes on without
        // confirm().
        assertEquals(dp.getString(R.string.gpcam_play_nodel), ShadowToast.getTextOfLatestToast());

        // Delete: gone from the list and from the card.
        menu(1, R.string.file_delete);
        confirm();
        // The row leaves the adapter as soon as the confirm has run, while removal from the card
        // is awaited separately.
        assertEquals(1, list.getAdapter().getCount());
        waitFor(3000, () -> !new File(camera.card, "MOVI0002.mov").exists());

        // Back on this screen finishes the activity; nothing else is left open at this point.
        dp.onBackPressed();
        assertTrue(dp.isFinishing());
    }

    private String row(int i) {
        // Reads row i of the timeline as its time plus either its clip count or "-" when the count
        // view is not visible.
        View v = ((android.view.ViewGroup) dp.findViewById(R.id.timeline_layout)).getChildAt(i);
        TextView num = (TextView) v.findViewById(R.id.tv_action_num);
        return ((TextView) v.findViewById(R.id.tv_action_time)).getText() + " "
                + (num.getVisibility() == View.VISIBLE ? num.getText() : "-");
    }

    @Test
    public void timelineStartsAGroupAfterAGapOrWhenParkingClipsBeginOrEnd() throws Exception {
        put("MOVI0001.mov", "2024-05-01 10:00:00");
        put("MOVI0002.mov", "2024-05-01 10:05:00"); // 5 min: same group
        put("MOVI0003.mov", "2024-05-01 10:20:00"); // 15 min: new group
        put("MOVI0004.mov", "2024-05-01 10:21:00"); // parking starts: new group
        put("MOVI0005.mov", "2024-05-01 10:45:00"); // parking, 24 min: same group
        put("MOVI0006.mov", "2024-05-01 10:50:00"); // parking ends: new group, the last row
        // The .gpcam file on the card gives a per-file value. Value 2 marks MOVI0004 and MOVI0005
        // as parking clips, which item(3).isSsly confirms.
        Files.write(new File(camera.card, ".gpcam").toPath(), "MOVI0004.mov=2\nMOVI0005.mov=2\n".getBytes());
        open();
        listed(6);
        assertTrue(item(3).isSsly());
        android.view.ViewGroup timeline = (android.view.ViewGroup) dp.findViewById(R.id.timeline_layout);
        // Six clips form four groups: a 15-minute gap starts one, the first parking clip starts
        // one, and the first clip after parking starts one. The 24-minute gap between the two
        // parking clips does not split them.
        assertEquals(4, timeline.getChildCount());
        assertEquals("10:00:00 2", row(0));
        assertEquals("10:20:00 1", row(1));
        assertEquals("10:21:00 2", row(2));
        // The last row hides its count view, so it reads "-".
        assertEquals("10:50:00 -", row(3));
        // The date view of the third row holds the date with a trailing space.
        assertEquals("2024-05-01 ", ((TextView) timeline.getChildAt(2).findViewById(R.id.tv_action_date)).getText().toString());
    }

    @Test
    public void backOnTheScreenAnOpenedClipStillOffersItsDownload() throws Exception {
        put("MOVI0001.mov", "2024-05-01 10:00:00");
        open();
        listed(1);
        // Pausing and resuming before any clip is opened must still leave the player's download
        // button shown once a clip plays.
        controller.pause().resume();
        list.performItemClick(null, 0, 0);
        final VideoPlayerView player = (VideoPlayerView) dp.findViewById(R.id.file_video_view);
        waitFor(10000, () -> player.isPlay());
        assertEquals(View.VISIBLE, dp.findViewById(R.id.playview_dowanload).getVisibility());
    }
}
