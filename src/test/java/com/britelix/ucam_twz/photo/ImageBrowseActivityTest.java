package com.britelix.ucam_twz.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.utils.MainUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowseActivityTest {

    /** A real JPEG of the given size in the album folder. */
    static File jpeg(String name, int w, int h) throws Exception {
        File dir = new File(MainUtils.MEDIA_FOLDER);
        dir.mkdirs();
        File f = new File(dir, name);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xFF0000);
        assertTrue(ImageIO.write(img, "jpg", f));
        return f;
    }

    @Test
    public void opensALocalPhoto() throws Exception {
        File f = jpeg("PICT0001.jpg", 64, 48);
        Intent intent = new Intent().putExtra("path", f.getAbsolutePath());
        ActivityController<ImageBrowseActivity> c =
                Robolectric.buildActivity(ImageBrowseActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        ImageBrowseActivity act = c.get();

        Drawable d = ((PhotoView) act.findViewById(R.id.imageview)).getDrawable();
        assertNotNull(d);
        assertEquals(64, d.getIntrinsicWidth());
        assertEquals(48, d.getIntrinsicHeight());
        assertEquals("PICT0001.jpg", ((TextView) act.findViewById(R.id.app_title)).getText().toString());
        assertEquals(View.GONE, act.findViewById(R.id.logining).getVisibility());
        assertEquals(false, act.isFinishing());
    }
}
