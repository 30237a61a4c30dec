/*
 * Walks the album tab once with two JPEGs, one MP4 and a text file. The lists split by type and
 * sort newest first. The video's thumbnail lands in ImageMemoryCache. The tab buttons move the
 * HzScrollPageView. A tap opens ImageBrowseActivity. Edit mode deletes a selected photo from disk
 * and from the list. Back leaves edit mode before it closes the screen.
 */
package com.britelix.ucam_twz.photo;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.photo.AlbumFiles.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.TabPhotoActivity;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.view.HzScrollPageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Before
    public void setUp() {
        AlbumFiles.folder();
    }

    static String path(ListView list, int i) {
        // Reads the file path held by the adapter item at that position.
        return ((MediaFileInfo) list.getAdapter().getItem(i)).getPath();
    }

    @Test
    public void listsFilesByPageOpensAPhotoAndDeletesASelectedOne() throws Exception {
        File older = AlbumFiles.jpeg("PICT0001.jpg", 64, 48, 1000000000000L);
        File newer = AlbumFiles.jpeg("PICT0002.jpg", 64, 48, 1000000003000L);
        File clip = AlbumFiles.mp4("MOVI0001.mp4", 1, 1000000002000L);
        // The text file is the newest of all but must be ignored; among the media, newer (+3000)
        // comes before clip (+2000) and older (+0).
        AlbumFiles.file("notes.txt", 1000000004000L);

        TabPhotoActivity act = Robolectric.buildActivity(TabPhotoActivity.class).setup().get();
        // Lets the folder scan posted at startup finish before the lists are read.
        idle(200);
        ListView pictures = act.findViewById(R.id.picture_listview);
        ListView videos = act.findViewById(R.id.video_listview);
        assertEquals(2, pictures.getAdapter().getCount());
        assertEquals(newer.getPath(), path(pictures, 0));
        assertEquals(older.getPath(), path(pictures, 1));
        assertEquals(1, videos.getAdapter().getCount());
        assertEquals(clip.getPath(), path(videos, 0));
        // the video row gets a frame of the clip as its thumbnail
        waitFor(() -> ImageMemoryCache.get().getBitmapFromMemory(clip.getPath()) != null);

        HzScrollPageView pager = act.findViewById(R.id.hzScrollPageView);
        // file_video turns to page 1 and marks its button selected; file_picture turns back to
        // page 0.
        act.findViewById(R.id.file_video).performClick();
        assertEquals(1, pager.getCurrentPage());
        assertTrue(act.findViewById(R.id.file_video).isSelected());
        act.findViewById(R.id.file_picture).performClick();
        assertEquals(0, pager.getCurrentPage());

        // Outside edit mode a tap opens the viewer for that photo, passing its path.
        pictures.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(act).getNextStartedActivity();
        assertEquals(ImageBrowseActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(newer.getPath(), viewer.getStringExtra("path"));

        // edit mode: select the newer photo and delete it
        act.findViewById(R.id.app_menu).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.opt_picture).getVisibility());
        // In edit mode the same tap selects the row instead of opening it.
        pictures.performItemClick(null, 0, 0);
        act.findViewById(R.id.opt_picture_del).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming deletes the file on disk, not just the row, and edit mode ends after the
        // delete.
        confirm.findViewById(R.id.dialog_bt2).performClick();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, pictures.getAdapter().getCount());
        assertEquals(older.getPath(), path(pictures, 0));
        assertEquals(View.GONE, act.findViewById(R.id.opt_picture).getVisibility());

        // Back leaves edit mode first, then closes the album
        act.findViewById(R.id.app_menu).performClick();
        // The first back only leaves edit mode and keeps the screen open; only the second finishes
        // it.
        act.findViewById(R.id.app_back).performClick();
        assertEquals(View.GONE, act.findViewById(R.id.opt_picture).getVisibility());
        assertFalse(act.isFinishing());
        act.findViewById(R.id.app_back).performClick();
        assertTrue(act.isFinishing());
    }
}
