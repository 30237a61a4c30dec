/*
 * Records small MP4 clips with VideoRecorder from raw YUV and PCM buffers and reads them back. The
 * length comes from VideoManager.nativeGetPreView, pictures from the package's
 * MediaMetadataRetriever, and headers and sound packets from jcodec. A frame's brightness and its
 * sound bytes both follow the frame number, so a frame's green value or a packet's first byte
 * tells where in the source a cut begins. The second test cuts with nativeConvertToMp4 while
 * listening through setCovProcessListener, then cuts the result again.
 */
package com.britelix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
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

    // A 64x48 red clip at 10 frames per second, one step brighter each frame (mod 256), with
    // 16 kHz mono PCM beside it whose bytes are the number of the frame they go with.
    private File record(int frames) throws Exception {
        File mp4 = new File(tmp.getRoot(), "rec.mp4");
        VideoRecorder rec = new VideoRecorder();
        final List<Integer> actions = new ArrayList<Integer>();
        // The listener is set only after saveMp4Begin succeeds, and it keeps every action reported
        // so that record can check the last one.
        assertTrue(rec.saveMp4Begin(mp4.getPath(), 512000, 64, 48, 64000, 16000, 1));
        rec.setProcessListener(new VideoRecorder.OnProcessListener() {
            @Override
            public void onProccess(int action, int value) {
                actions.add(action);
            }
        });
        // The buffer is 64 * 48 * 3 / 2 = 4608 bytes. The first 3072 (64 * 48) are luma and are
        // rewritten for each frame. The 1536 after them are chroma, set once here and never
        // changed.
        byte[] yuv = new byte[64 * 48 * 3 / 2];
        Arrays.fill(yuv, 3072, 3840, (byte) 90);
        Arrays.fill(yuv, 3840, 4608, (byte) 240);
        byte[] pcm = new byte[3200];
        for (int i = 0; i < frames; i++) {
            // For example, frame 50 gets luma 131 and frame 60 gets 141.
            Arrays.fill(yuv, 0, 3072, (byte) (81 + i));
            Arrays.fill(pcm, (byte) i);
            rec.saveMp4Frame(yuv, yuv.length, 2000000 + i * 100, 64, 48);
            rec.saveMp4Frame(yuv, yuv.length, 2000000 + i * 100, 64, 48); // same picture again: skipped
            // Sound goes through the same saveMp4Frame call, with width and height 0. Every byte
            // of the buffer holds the frame number i.
            rec.saveMp4Frame(pcm, pcm.length, 3000000 + 1, 0, 0);
        }
        rec.saveMp4Finish(false);
        // The last action reported once saveMp4Finish returns must be 2, or record fails.
        assertEquals(Integer.valueOf(2), actions.get(actions.size() - 1));
        return mp4;
    }

    private long length(File mp4) {
        // Returns the clip's length in milliseconds; 20 frames at 10 per second give the 2000
        // asserted below.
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
        // The centre pixel must come back clearly red, which shows the fixed chroma bytes survived
        // encoding and decoding.
        assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
    }

    private static int green(File mp4, long timeUs, int option) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mp4.getPath());
        return Color.green(retriever.getFrameAtTime(timeUs, option).getPixel(32, 24));
    }

    @Test
    public void cutClipStartsAtTheChosenStartAndHasTheChosenLength() throws Exception {
        // 20 s; the encoder puts a key frame every 25 frames, so 5.0 s is the last one before 6.0 s
        File src = record(200);
        final List<Integer> status = new ArrayList<Integer>();
        VideoManager.get().setCovProcessListener(new VideoManager.OnProcessListener() {
            @Override
            public void onProccess(int s, int progress) {
                status.add(s);
            }
        });
        File cut = new File(tmp.getRoot(), "cut.mp4");
        // Cutting from 6000 to 17100 must return 0 and end with status 3. It gives 17100 - 6000 =
        // 11100 ms, to within one 100 ms frame.
        assertEquals(0, VideoManager.get().nativeConvertToMp4(src.getPath(), cut.getPath(), -1, -1, 6000, 17100));
        assertEquals(Integer.valueOf(3), status.get(status.size() - 1));
        VideoManager.get().setCovProcessListener(null);
        assertEquals(11100, length(cut), 100);
        // a player that reads the movie's and the video track's headers gets that length too
        MovieBox movie = MP4Util.parseMovie(cut);
        // The duration times 1000, divided by the timescale, is the movie header's length in
        // milliseconds, and the video track must report the same duration.
        assertEquals(11100, movie.getDuration() * 1000 / movie.getTimescale(), 100);
        assertEquals(movie.getDuration(), movie.getVideoTrack().getDuration());
        // its first frame (and the album's thumbnail) is the one at 6.0 s, and so is its first sound
        int at6 = green(src, 6000000, 3);
        assertEquals(at6, green(cut, 0, 2), 2);
        assertTrue(at6 - green(src, 5000000, 3) > 6);
        SeekableByteChannel in = NIOUtils.readableChannel(cut);
        try {
            Packet sound = MP4Demuxer.createRawMP4Demuxer(in).getAudioTracks().get(0).nextFrame();
            // The first sound packet's first byte is 60, the frame number at 6.0 s, so the sound
            // is cut at the same point as the picture.
            assertEquals(60, sound.getData().get());
        } finally {
            in.close();
        }

        // a cut of that cut counts its times from the first shown frame too
        File again = new File(tmp.getRoot(), "again.mp4");
        // Cutting 0 to 3000 of the cut gives 3000 ms that still open on the 6.0 s frame.
        assertEquals(0, VideoManager.get().nativeConvertToMp4(cut.getPath(), again.getPath(), -1, -1, 0, 3000));
        assertEquals(3000, length(again), 100);
        assertEquals(at6, green(again, 0, 2), 2);
    }
}
