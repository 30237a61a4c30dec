/*
 * Test fixtures for the album folder in MainUtils.MEDIA_FOLDER. folder empties it. file, jpeg and
 * mp4 place an empty file, a real JPEG or a short recorded MP4 there, each with a chosen
 * modification time, because the album lists by that time. Each creator asserts its own steps, so
 * a failed write stops the test at once. idle advances Robolectric's main looper so that posted
 * work runs.
 */
package com.britelix.ucam_twz.photo;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.britelix.utils.MainUtils;
import com.britelix.video.VideoRecorder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** What the album tests put in the album folder, and an idle of the main looper. */
public final class AlbumFiles {

    /** The album folder, empty. */
    public static File folder() {
        File dir = new File(MainUtils.MEDIA_FOLDER);
        // Deleting the folder before mkdirs leaves each test an empty folder, whatever earlier
        // tests wrote.
        MainUtils.deleteFile(dir);
        dir.mkdirs();
        return dir;
    }

    static File file(String name, long mtime) throws Exception {
        File f = new File(MainUtils.MEDIA_FOLDER, name);
        // createNewFile returns false for an existing name, so a duplicate name fails the test
        // here.
        assertTrue(f.createNewFile());
        assertTrue(f.setLastModified(mtime));
        return f;
    }

    /** A real JPEG. */
    public static File jpeg(String name, int w, int h, long mtime) throws Exception {
        File f = new File(MainUtils.MEDIA_FOLDER, name);
        // The image is all black at the given size; ImageIO.write returns false if no jpg writer
        // is found.
        assertTrue(ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f));
        assertTrue(f.setLastModified(mtime));
        return f;
    }

    /** A 64x48 MP4 at 10 frames per second (a key frame every 2.5 s), recorded with VideoRecorder. */
    static File mp4(String name, int seconds, long mtime) throws Exception {
        File f = new File(MainUtils.MEDIA_FOLDER, name);
        VideoRecorder rec = new VideoRecorder();
        assertTrue(rec.saveMp4Begin(f.getPath(), 512000, 64, 48, 0, 0, 0));
        // A YUV 4:2:0 frame holds 1.5 bytes per pixel: 64 * 48 * 3 / 2 = 4608 bytes.
        byte[] yuv = new byte[64 * 48 * 3 / 2];
        Arrays.fill(yuv, (byte) 100);
        // seconds * 10 identical frames are written, with timestamps that start at 2000000 and
        // step by 100.
        for (int i = 0; i < seconds * 10; i++) {
            rec.saveMp4Frame(yuv, yuv.length, 2000000 + i * 100, 64, 48);
        }
        rec.saveMp4Finish(false);
        // The time is set only after saveMp4Finish, since the final write would otherwise move it.
        assertTrue(f.setLastModified(mtime));
        return f;
    }

    static void idle(long ms) {
        // Runs the tasks that fall due within ms of simulated time on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private AlbumFiles() {
    }
}
