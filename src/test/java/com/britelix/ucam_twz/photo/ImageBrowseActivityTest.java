/*
 * Opens ImageBrowseActivity on a 64x48 JPEG written by AlbumFiles, then checks that the photo view
 * holds a picture of that size, the title shows the file name and the loading view is hidden.
 */
package com.britelix.ucam_twz.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.britelix.ucam_twz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowseActivityTest {

    @Test
    public void opensALocalPhoto() throws Exception {
        AlbumFiles.folder();
        File f = AlbumFiles.jpeg("PICT0001.jpg", 64, 48, 1000000000000L);
        // The activity is given the file by its absolute path in the "path" extra.
        Intent intent = new Intent().putExtra("path", f.getAbsolutePath());
        ActivityController<ImageBrowseActivity> c =
                Robolectric.buildActivity(ImageBrowseActivity.class, intent).setup();
        // Runs the work posted to the main looper during setup, so the assertions below see the
        // loaded picture.
        ShadowLooper.idleMainLooper();
        ImageBrowseActivity act = c.get();

        Drawable d = ((PhotoView) act.findViewById(R.id.imageview)).getDrawable();
        assertNotNull(d);
        assertEquals(64, d.getIntrinsicWidth());
        assertEquals(48, d.getIntrinsicHeight());
        assertEquals("PICT0001.jpg", ((TextView) act.findViewById(R.id.app_title)).getText().toString());
        assertEquals(View.GONE, act.findViewById(R.id.logining).getVisibility());
        // A successful load leaves the activity open.
        assertEquals(false, act.isFinishing());
    }
}
