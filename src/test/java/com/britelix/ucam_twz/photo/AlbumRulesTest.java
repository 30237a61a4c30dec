/*
 * Checks the album's rules, each test starting from an empty folder. The photo tab sorts newest
 * first even when many files share a time. Files are split into pictures and videos by extension
 * alone, including files in subfolders. The share and personal-space dialogs refuse an empty path
 * and an unsupported video. The player, editor and image browser close themselves when they get no
 * path or URL.
 */
package com.britelix.ucam_twz.photo;

import static com.britelix.ucam_twz.photo.AlbumFiles.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.TabPhotoActivity;
import com.britelix.ucam_twz.VideoActivity;
import com.britelix.utils.MainUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {

    @Before
    public void setUp() {
        AlbumFiles.folder();
    }

    private TabPhotoActivity open() {
        TabPhotoActivity act = Robolectric.buildActivity(TabPhotoActivity.class).setup().get();
        // Lets the folder scan posted at startup finish before the lists are read.
        idle(200);
        return act;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            out.add(((MediaFileInfo) a.getItem(i)).getName());
        }
        return out;
    }

    @Test
    public void sortsNewestFirstWhenFilesShareATime() throws Exception {
        // 64 photos in 4 times, given to the sort in this order of times: an order that made the
        // old comparator (never 0) break the sort's contract.
        String times = "3210003132030211031031220323231102121232131322332000010102231301";
        // All 64 files are made with time 0 first. Times are then given in listFiles order, so the
        // sort meets them in the string's order, not in name order.
        for (int i = 0; i < 64; i++) {
            AlbumFiles.file(String.format("P%02d.jpg", i), 0);
        }
        File[] listed = new File(MainUtils.MEDIA_FOLDER).listFiles();
        for (int i = 0; i < 64; i++) {
            // Each digit adds that many seconds to one base; '2' gives 1000000000000 + 2000, so 64
            // files share only 4 times.
            assertTrue(listed[i].setLastModified(1000000000000L + (times.charAt(i) - '0') * 1000L));
        }
        ListView pictures = open().findViewById(R.id.picture_listview);
        ListAdapter a = pictures.getAdapter();
        assertEquals(64, a.getCount());
        // Neighbours only need to be non-increasing; files with equal times may come in any order.
        for (int i = 1; i < 64; i++) {
            assertTrue(new File(((MediaFileInfo) a.getItem(i - 1)).getPath()).lastModified()
                    >= new File(((MediaFileInfo) a.getItem(i)).getPath()).lastModified());
        }
    }

    @Test
    public void keepsPicturesAndVideosByExtensionOnly() throws Exception {
        // Extensions match without regard to case, so JPEG, Mp4 and MOV count. png, txt, a name
        // that is only ".mp4", a name with no or an empty extension, and the .bin file are left
        // out.
        String[] names = {"a.jpg", "b.JPEG", "c.Mp4", "d.avi", "e.MOV", "f.png", "g.txt", ".mp4", "noext", "h.",
                "sica_wifidvr_upgrade.bin"};
        for (int i = 0; i < names.length; i++) {
            // Times fall with the index, 1 s apart, so the expected lists follow the array order.
            AlbumFiles.file(names[i], 1000000000000L - i * 1000L);
        }
        new File(MainUtils.MEDIA_FOLDER, "sub").mkdir();
        // The subfolder's picture is the oldest and is listed after the top-level ones.
        AlbumFiles.file("sub/i.jpg", 1000000000000L - 20000L);
        TabPhotoActivity act = open();
        assertEquals("[a.jpg, b.JPEG, i.jpg]", names((ListView) act.findViewById(R.id.picture_listview)).toString());
        assertEquals("[c.Mp4, d.avi, e.MOV]", names((ListView) act.findViewById(R.id.video_listview)).toString());
    }

    @Test
    public void refusesEmptyPathsAndUnsupportedTypes() throws Exception {
        AppPreference.get().setUserToken("token");
        AppPreference.get().setUserId("1");
        File avi = AlbumFiles.file("MOVI0001.avi", 1000000000000L);
        TabPhotoActivity act = open();
        TabPhotoFrame frame = act.findViewById(R.id.fragement_photo);

        // An empty path is dropped silently: neither entry point shows a dialog or a toast.
        frame.openVideoShareDialog("");
        frame.openVideoPersonalSpaceDialog("");
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        // An .avi is listed as a video but can't be shared or sent; both entry points answer with
        // the file_nosupport toast.
        frame.openVideoShareDialog(avi.getPath());
        assertEquals(act.getString(R.string.file_nosupport), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next assertion see only the toast from the next call.
        ShadowToast.reset();
        frame.openVideoPersonalSpaceDialog(avi.getPath());
        assertEquals(act.getString(R.string.file_nosupport), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // the row's share button
        ListView videos = act.findViewById(R.id.video_listview);
        // The row's own share button runs the same check and opens no dialog.
        videos.getChildAt(0).findViewById(R.id.video_share).performClick();
        assertEquals(act.getString(R.string.file_nosupport), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void screensCloseWithoutAPathOrUrl() {
        // The player with no extras finishes at once and toasts client_open_video_failed.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, new Intent()).setup().get();
        assertTrue(player.isFinishing());
        assertEquals(player.getString(R.string.client_open_video_failed), ShadowToast.getTextOfLatestToast());
        // Empty strings count as missing for the editor and the image browser.
        Intent empty = new Intent().putExtra("path", "").putExtra("url", "");
        assertTrue(Robolectric.buildActivity(VideoEditActivity.class, empty).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ImageBrowseActivity.class, empty).setup().get().isFinishing());
    }
}
