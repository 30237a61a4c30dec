/*
 * Reads single frames and the video length of an MP4/MOV file for VideoManager's previews and
 * cuts. setDataSource keeps the path only when videoDurationMs finds a readable video track. Each
 * getFrameAtTime call opens its own channel and FrameGrab, seeks relative to editStart, decodes
 * one frame and converts it with toBitmap. Nothing is kept open between calls, so every frame pays
 * for a fresh open and seek.
 */
package com.britelix.video;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.boxes.Edit;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.util.List;

/**
 * Reads frames of an MP4/MOV clip with jcodec's demuxer and decoder (Android's codecs are not
 * used). Times are in microseconds as in android.media.MediaMetadataRetriever. The option of
 * getFrameAtTime follows Android's numbers: 3 (closest) decodes up to the exact frame, any other
 * value takes the key frame at or before the time. Times and lengths follow the clip's edit list
 * (a cut made by VideoManager shows its samples from a time after its first key frame on); a key
 * frame before the first shown frame is not shown, so that frame stands for it.
 */
public class MediaMetadataRetriever {

    private static final int OPTION_CLOSEST = 3;

    private String mPath;

    public MediaMetadataRetriever() {
    }

    public void setDataSource(String path) throws IllegalArgumentException {
        // The path is cleared first, so a failed check leaves no source and later getFrameAtTime
        // calls return null instead of reading the file set before.
        mPath = null;
        if (videoDurationMs(path) < 0) {
            throw new IllegalArgumentException("no readable video track: " + path);
        }
        mPath = path;
    }

    public Bitmap getFrameAtTime() {
        // Option 2 is not OPTION_CLOSEST, so this gives the first shown key frame, or the first
        // shown frame when an edit list hides the key frame.
        return getFrameAtTime(0L, 2);
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        if (mPath == null) {
            return null;
        }
        SeekableByteChannel ch = null;
        try {
            ch = NIOUtils.readableChannel(new File(mPath));
            FrameGrab grab = FrameGrab.createFrameGrab(ch);
            AbstractMP4DemuxerTrack track = (AbstractMP4DemuxerTrack) grab.getVideoTrack();
            long start = editStart(track);
            // A shown time becomes a media time by adding the edit start. Example: edit start
            // 90000 at timescale 90000 and timeUs 500000 give 0.5 + 1.0 = 1.5 s. A negative timeUs
            // counts as 0.
            double sec = (timeUs > 0 ? timeUs / 1000000.0 : 0) + (double) start / track.getTimescale();
            if (option == OPTION_CLOSEST) {
                grab.seekToSecondPrecise(sec);
            } else {
                grab.seekToSecondSloppy(sec);
                // pts2Sample turns the edit start into the index of the first shown sample. When
                // the sloppy seek lands on an earlier key frame that the edit list hides, a
                // precise seek goes to that first shown frame instead.
                int first = track.pts2Sample(start, (int) track.getTimescale());
                if (track.getCurFrame() < first) {
                    grab.seekToFramePrecise(first);
                }
            }
            Picture pic = grab.getNativeFrame();
            return pic == null ? null : toBitmap(pic);
        } catch (Exception e) {
            return null;
        } finally {
            NIOUtils.closeQuietly(ch);
        }
    }

    /** Length of the clip's video track in ms, or -1 when the file has none that can be read. */
    static long videoDurationMs(String path) {
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        SeekableByteChannel ch = null;
        try {
            ch = NIOUtils.readableChannel(new File(path));
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
            AbstractMP4DemuxerTrack track = (AbstractMP4DemuxerTrack) demuxer.getVideoTrack();
            if (track == null) {
                return -1;
            }
            // With an edit list, the edited length in the movie timescale is turned into ms.
            // Example: 6000 at movie timescale 600 gives 10000 ms. Without one, the track's total
            // duration, in seconds, is used.
            if (track.getEdits() != null) {
                return Math.round(TrakBox.getEditedDuration(track.getBox()) * 1000.0 / demuxer.getMovie().getTimescale());
            }
            return Math.round(track.getMeta().getTotalDuration() * 1000);
        } catch (Throwable e) {
            return -1;
        } finally {
            NIOUtils.closeQuietly(ch);
        }
    }

    /** Media time (in the track's timescale) of the first sample time shown: where its edit list starts, else 0. */
    static long editStart(AbstractMP4DemuxerTrack track) {
        List<Edit> edits = track.getEdits();
        // A negative media time in the first edit is clamped to 0.
        return edits == null || edits.isEmpty() ? 0 : Math.max(0, edits.get(0).getMediaTime());
    }

    /** Converts a decoded picture (any colour space jcodec gives) to an ARGB Bitmap. */
    static Bitmap toBitmap(Picture pic) {
        Picture rgb = pic;
        if (pic.getColor() != ColorSpace.RGB) {
            rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
        }
        // Crop and offsets come from the decoded picture; rgb has the same full width and height,
        // so they address the same pixels.
        int w = pic.getCroppedWidth();
        int h = pic.getCroppedHeight();
        int x0 = pic.getStartX();
        int y0 = pic.getStartY();
        // Three bytes per pixel, and rows are the full uncropped width long.
        int stride = rgb.getWidth() * 3;
        byte[] d = rgb.getPlaneData(0);
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            int src = (y + y0) * stride + x0 * 3;
            for (int x = 0; x < w; x++, src += 3) {
                // jcodec keeps 8-bit samples shifted down by 128
                int r = d[src] + 128;
                int g = d[src + 1] + 128;
                int b = d[src + 2] + 128;
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }
}
