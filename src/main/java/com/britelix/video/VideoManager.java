/*
 * Gives the app its video editing calls through one shared VideoManager: preview strips of JPEGs
 * and cuts of a time span into a new MP4. nativeGetPreView measures the clip with
 * MediaMetadataRetriever.videoDurationMs and samples frames through a MediaMetadataRetriever.
 * nativeConvertToMp4 copies raw video packets from a key frame on, then has cutAudio copy the
 * first audio track into the same MP4Muxer, and then rewrites the movie header so its lengths
 * match the edit list. One conversion listener, set with setCovProcessListener, serves all calls.
 */
package com.britelix.video;

import android.graphics.Bitmap;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.Edit;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.demuxer.PCMMP4DemuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Locale;

/**
 * Clip previews and cuts for the album's video editor, done in Java with jcodec on MP4/MOV files.
 * The "native" names are the ones the app calls.
 */
public class VideoManager {

    public interface OnProcessListener {
        /** status 2: progress 0-100 of a conversion; status 3: the conversion is finished. */
        void onProccess(int status, int progress);
    }

    private static VideoManager sInstance;

    /**
     * Volatile so a listener set on one thread is seen by a conversion running on another. Each
     * report copies it to a local first, so a change to null between the check and the call cannot
     * break the report.
     */
    private volatile OnProcessListener mCovListener;

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized VideoManager get() {
        if (sInstance == null) {
            sInstance = new VideoManager();
        }
        return sInstance;
    }

    private VideoManager() {
    }

    public void setCovProcessListener(OnProcessListener listener) {
        mCovListener = listener;
    }

    /**
     * Writes count frames of the clip, spread evenly over its length, as JPEGs that fit in w x h
     * into outDir (created when missing), named frame_000.jpg, frame_001.jpg, ... so that their
     * names sort in time order. Returns the length of the clip in ms, or -1 when it can't be read.
     */
    public long nativeGetPreView(String src, String outDir, int count, int w, int h) {
        long duration = MediaMetadataRetriever.videoDurationMs(src);
        if (duration <= 0) {
            return -1;
        }
        File dir = new File(outDir);
        dir.mkdirs();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(src);
        for (int i = 0; i < count; i++) {
            // Each frame is taken at the middle of its equal slice. Example: duration 10000 and
            // count 4 give 1250, 3750, 6250 and 8750 ms. With count 0 nothing is written.
            long timeMs = duration * (2 * i + 1) / (2 * count);
            // Option 2 takes the key frame at or before the time, so a frame may come from before
            // the computed time.
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000, 2);
            if (frame == null) {
                // A frame that cannot be decoded leaves a gap in the numbering, so later frames
                // keep their index-based names.
                continue;
            }
            // The smaller ratio fits the whole frame inside w x h and keeps its aspect ratio.
            // Example: 1920x1080 into 160x120 uses min(0.083, 0.111) and gives 160x90. Math.max
            // keeps each side at least one pixel.
            float scale = Math.min((float) w / frame.getWidth(), (float) h / frame.getHeight());
            Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
            File out = new File(dir, String.format(Locale.US, "frame_%03d.jpg", i));
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(out);
                small.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            } catch (IOException e) {
                // A JPEG that failed to write is removed so no partial file stays in outDir.
                out.delete();
            } finally {
                NIOUtils.closeQuietly(fos);
            }
        }
        return duration;
    }

    /**
     * Cuts [startMs, endMs) of src into the new MP4 dst without re-encoding: the video samples are
     * copied from the key frame at or before startMs up to the last frame shown before endMs, and
     * an edit list shows them from startMs to endMs (or the end of the last frame), so the new
     * clip starts at startMs and is that long. startMs and endMs are times as src is shown, through
     * its own edit list when it is such a cut. The first audio track is cut to the same span (PCM
     * to the sample, other codecs to the packet). w and h are -1 (keep the size; copying can't
     * resize). Reports progress with status 2 and the end with status 3 through the listener.
     * Returns 0, or -1 on failure (dst is then removed and status 3 is not sent).
     */
    public int nativeConvertToMp4(String src, String dst, int w, int h, long startMs, long endMs) {
        SeekableByteChannel in = null;
        SeekableByteChannel out = null;
        boolean ok = false;
        try {
            in = NIOUtils.readableChannel(new File(src));
            // Packets from this demuxer are written to the new file unchanged, together with the
            // source's sample entry.
            MP4Demuxer demuxer = MP4Demuxer.createRawMP4Demuxer(in);
            AbstractMP4DemuxerTrack video = null;
            AbstractMP4DemuxerTrack audio = null;
            // Only the first video track and the first sound track are used; any other tracks are
            // left out of dst.
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                if (track.getType() == MP4TrackType.VIDEO && video == null) {
                    video = track;
                } else if (track.getType() == MP4TrackType.SOUND && audio == null) {
                    audio = track;
                }
            }
            if (video == null || endMs <= startMs) {
                return -1;
            }
            long timescale = video.getTimescale();
            long shift = MediaMetadataRetriever.editStart(video);
            // Because startMs is a time as src is shown, src's own edit start is added. Example:
            // timescale 90000, startMs 2000 and shift 45000 give startPts 225000.
            long startPts = startMs * timescale / 1000 + shift;
            if (!video.seekPts(startPts)) {
                return -1;
            }
            long key = video.getCurFrame();
            // Copying must begin at a sync frame. With a sync table the last one at or before the
            // sought frame is taken. Without one, every sample counts as sync in MP4, so the
            // sought frame itself is kept.
            int[] syncFrames = video.getMeta().getSeekFrames();
            if (syncFrames != null) {
                key = 0;
                for (int f : syncFrames) {
                    if (f <= video.getCurFrame()) {
                        key = f;
                    }
                }
            }
            video.gotoFrame(key);

            File dstFile = new File(dst);
            if (dstFile.getParentFile() != null) {
                dstFile.getParentFile().mkdirs();
            }
            out = NIOUtils.writableChannel(dstFile);
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            MP4MuxerTrack videoOut = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO));
            // The first sample entry of the source is copied so the codec setup matches the copied
            // packets.
            videoOut.addSampleEntry(video.getSampleEntries()[0]);

            long endPts = endMs * timescale / 1000 + shift;
            long firstPts = -1;
            long lastEnd = 0;
            long frameNo = 0;
            int lastPercent = -1;
            Packet pkt;
            // Copying stops at the first packet whose media pts reaches endPts, or at the end of
            // the track.
            while ((pkt = video.nextFrame()) != null && ((MP4Packet) pkt).getMediaPts() < endPts) {
                long pts = ((MP4Packet) pkt).getMediaPts();
                if (firstPts < 0) {
                    firstPts = pts;
                }
                // Times are rebased so the first copied key frame sits at 0, and frame numbers
                // restart at 0.
                videoOut.addFrame(Packet.createPacket(pkt.getData(), pts - firstPts, (int) timescale,
                        pkt.getDuration(), frameNo++, pkt.getFrameType(), null));
                // lastEnd is the end of the latest frame copied, so the edit list does not run
                // past the material when endMs lies beyond the clip.
                lastEnd = Math.max(lastEnd, pts + pkt.getDuration());
                // Progress runs 0-99, so 100 comes only after the header is stored. Example:
                // firstPts 0, endPts 90000 and pts 45000 give 49. Only changes are reported.
                int percent = (int) ((pts - firstPts) * 99 / Math.max(1, endPts - firstPts));
                if (percent != lastPercent) {
                    lastPercent = percent;
                    OnProcessListener listener = mCovListener;
                    if (listener != null) {
                        listener.onProccess(2, percent);
                    }
                }
            }
            if (firstPts < 0) {
                // No packet before endPts means nothing to write; finally then deletes dst.
                return -1;
            }
            // the samples before startPts are there only to decode from: the edit list leaves them out
            long shown = Math.min(endPts, lastEnd) - startPts;
            // Media time startPts - firstPts skips the lead-in frames. Example: key frame at
            // 180000, startPts 225000 and endPts 405000 give media time 45000 and shown 180000,
            // which is 2 s at 90000.
            videoOut.setEdits(Collections.singletonList(new Edit(shown, startPts - firstPts, 1f)));
            if (audio != null) {
                // The audio is cut by the same ms bounds, without adding any shift from src's edit
                // list.
                cutAudio(muxer, audio, startMs, endMs);
            }
            // the movie and its video track are as long as the edit list shows (the media header
            // keeps the copied samples' length); the movie's timescale is the video track's
            MovieBox movie = muxer.finalizeHeader();
            movie.setDuration(shown);
            movie.getVideoTrack().setDuration(shown);
            // The header is stored only after every track has been added and the lengths are
            // corrected.
            muxer.storeHeader(movie);
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NIOUtils.closeQuietly(in);
            NIOUtils.closeQuietly(out);
            // out is non-null only once dst was opened for writing. A failure before that, such as
            // src not opening, leaves an existing dst alone.
            if (!ok && out != null) {
                new File(dst).delete();
            }
        }
        if (!ok) {
            // The early returns inside try also pass through finally with ok false, so a
            // half-written dst is removed there as well.
            return -1;
        }
        OnProcessListener listener = mCovListener;
        // Both final reports come after the channels are closed, so the listener sees a complete
        // file.
        if (listener != null) {
            listener.onProccess(2, 100);
            listener.onProccess(3, 100);
        }
        return 0;
    }

    private static void cutAudio(MP4Muxer muxer, AbstractMP4DemuxerTrack audio, double startMs, long endMs)
            throws IOException {
        // Reads audio from its current position, which is the track's start because nothing read
        // it before. The muxer must already hold the video track.
        long timescale = audio.getTimescale();
        if (audio instanceof PCMMP4DemuxerTrack) {
            PCMMP4DemuxerTrack pcm = (PCMMP4DemuxerTrack) audio;
            AudioFormat format = pcm.getMeta().getAudioCodecMeta().getFormat();
            PCMMP4MuxerTrack pcmOut = muxer.addPCMAudioTrack(format);
            int frameSize = pcm.getFrameSize();
            // PCM bounds count sample frames. Example: at 44100 Hz, startMs 2000 and endMs 5000
            // give 88200 and 220500.
            long from = (long) (startMs * format.getSampleRate() / 1000);
            long to = endMs * format.getSampleRate() / 1000;
            Packet pkt;
            while ((pkt = pcm.nextFrame()) != null) {
                // The packet's pts is turned from the track timescale into a sample frame index,
                // to compare with from and to.
                long first = pkt.getPts() * format.getSampleRate() / timescale;
                ByteBuffer data = pkt.getData();
                long count = data.remaining() / frameSize;
                if (first >= to) {
                    break;
                }
                // [a, b) is where the packet overlaps the wanted frames. The duplicate shares the
                // bytes but has its own position and limit. Example: first 88000, 1024 frames and
                // from 88200 skip 200 frames and write 824.
                long a = Math.max(from, first);
                long b = Math.min(to, first + count);
                if (b > a) {
                    ByteBuffer part = data.duplicate();
                    part.position(data.position() + (int) ((a - first) * frameSize));
                    part.limit(data.position() + (int) ((b - first) * frameSize));
                    pcmOut.addSamples(part);
                }
            }
        } else {
            MP4MuxerTrack audioOut = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.SOUND));
            audioOut.addSampleEntry(audio.getSampleEntries()[0]);
            // Other codecs are cut to whole packets: a packet is kept when its pts lies in [from,
            // to) in the track timescale.
            long from = (long) (startMs * timescale / 1000);
            long to = endMs * timescale / 1000;
            long firstPts = -1;
            long frameNo = 0;
            Packet pkt;
            while ((pkt = audio.nextFrame()) != null && pkt.getPts() < to) {
                if (pkt.getPts() < from) {
                    continue;
                }
                if (firstPts < 0) {
                    firstPts = pkt.getPts();
                }
                // Times are rebased to the first kept packet, so the audio starts at 0 like the
                // video.
                audioOut.addFrame(Packet.createPacket(pkt.getData(), pkt.getPts() - firstPts, (int) timescale,
                        pkt.getDuration(), frameNo++, Packet.FrameType.KEY, null));
            }
        }
    }
}
