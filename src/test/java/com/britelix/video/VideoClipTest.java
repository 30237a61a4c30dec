package com.britelix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoClipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A 64x48 red clip at 10 frames per second, with 16 kHz mono PCM beside it.
    private File record(int frames) throws Exception {
        File mp4 = new File(tmp.getRoot(), "rec.mp4");
        VideoRecorder rec = new VideoRecorder();
        final List<Integer> actions = new ArrayList<Integer>();
        assertTrue(rec.saveMp4Begin(mp4.getPath(), 512000, 64, 48, 64000, 16000, 1));
        rec.setProcessListener(new VideoRecorder.OnProcessListener() {
            @Override
            public void onProccess(int action, int value) {
                actions.add(action);
            }
        });
        byte[] yuv = new byte[64 * 48 * 3 / 2];
        Arrays.fill(yuv, 0, 3072, (byte) 81);
        Arrays.fill(yuv, 3072, 3840, (byte) 90);
        Arrays.fill(yuv, 3840, 4608, (byte) 240);
        byte[] pcm = new byte[3200];
        for (int i = 0; i < frames; i++) {
            rec.saveMp4Frame(yuv, yuv.length, 2000000 + i * 100, 64, 48);
            rec.saveMp4Frame(yuv, yuv.length, 2000000 + i * 100, 64, 48); // same picture again: skipped
            rec.saveMp4Frame(pcm, pcm.length, 3000000 + 1, 0, 0);
        }
        rec.saveMp4Finish(false);
        assertEquals(Integer.valueOf(2), actions.get(actions.size() - 1));
        return mp4;
    }

    private long length(File mp4) {
        return VideoManager.get().nativeGetPreView(mp4.getPath(), new File(tmp.getRoot(), "thumbs").getPath(), 4, 32, 24);
    }

    @Test
    public void recordedClipReadsBackWithItsLengthAndPicture() throws Exception {
        File mp4 = record(20);
        assertEquals(2000, length(mp4));

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mp4.getPath());
        Bitmap frame = retriever.getFrameAtTime();
        assertNotNull(frame);
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
        int c = frame.getPixel(32, 24);
        assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
    }

    @Test
    public void cutClipHasTheChosenLength() throws Exception {
        // 4 s; the encoder puts a key frame every 25 frames, at 0 and 2.5 s
        File src = record(40);
        final List<Integer> status = new ArrayList<Integer>();
        VideoManager.get().setCovProcessListener(new VideoManager.OnProcessListener() {
            @Override
            public void onProccess(int s, int progress) {
                status.add(s);
            }
        });
        File cut = new File(tmp.getRoot(), "cut.mp4");
        assertEquals(0, VideoManager.get().nativeConvertToMp4(src.getPath(), cut.getPath(), -1, -1, 2500, 3500));
        assertEquals(Integer.valueOf(3), status.get(status.size() - 1));
        assertEquals(1000, length(cut));

        // a start between key frames goes back to the key frame before it
        assertEquals(0, VideoManager.get().nativeConvertToMp4(src.getPath(), cut.getPath(), -1, -1, 1000, 2000));
        assertEquals(2000, length(cut));
        VideoManager.get().setCovProcessListener(null);
    }
}
