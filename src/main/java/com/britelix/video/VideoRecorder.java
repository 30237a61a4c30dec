/*
 * Runs a producer/consumer pipeline around one MP4 file. saveMp4Begin opens the file, muxer,
 * tracks and encoder and starts the worker thread. saveMp4Frame copies each accepted frame or
 * audio chunk into a bounded queue. encodeLoop takes items off that queue and writes them, and for
 * video it holds each encoded frame back until the next one gives it a duration. saveMp4Finish
 * stops intake, waits for the worker to drain the queue, writes the held frame, and finishes or
 * deletes the file. mQueue is both the lock and the wait monitor that the callers and the worker
 * share.
 */
package com.britelix.video;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Writes raw frames and PCM into an MP4 file.
 *
 * Video frames are YUV420 planar (I420: Y plane, then U, then V) of the size given to
 * saveMp4Begin; they are encoded to H.264 with jcodec. jcodec has no AAC encoder, so audio
 * (signed 16-bit little-endian PCM) is stored uncompressed in a 'sowt' track.
 *
 * The tag of saveMp4Frame tells the kind of data: 2000000 + timestamp (ms) for a video frame,
 * 3000000 + n with no width and height for an audio chunk. A video frame whose timestamp is not later than the previous one
 * is the same picture again and is skipped, so the timing of the file follows the timestamps.
 *
 * Frames are encoded on a worker thread; saveMp4Finish waits until every queued frame is written
 * and reports it through the listener: action 0 with the maximum (100), action 1 with the
 * progress, action 2 when the file is complete.
 */
public class VideoRecorder {

    public interface OnProcessListener {
        /**
         * Called only from saveMp4Finish, on the thread that calls it, never from the worker.
         */
        void onProccess(int action, int value);
    }

    private static final int TAG_VIDEO = 2000000;
    private static final int TAG_AUDIO = 3000000;
    /**
     * Passed to the encoder in saveMp4Begin, so every 25th encoded frame is meant to be a key
     * frame.
     */
    private static final int KEY_INTERVAL = 25;
    /**
     * Once 16 items are waiting, saveMp4Finish's callers block in saveMp4Frame, which bounds
     * memory to about 16 frame copies.
     */
    private static final int QUEUE_MAX = 16;
    /**
     * Duration in ms given to a packet before the next frame sets its real one, and used for a
     * lone last frame.
     */
    private static final int DEFAULT_FRAME_MS = 40;

    /**
     * One unit of queued work; ts holds the video time in ms and stays 0 for audio.
     */
    private static class Item {
        byte[] data;
        long ts;
        boolean audio;
    }

    private OnProcessListener mListener;
    /**
     * The monitor for mbRunning and mLastQueuedTs, and the object on which both producers and the
     * worker wait.
     */
    private final LinkedList<Item> mQueue = new LinkedList<Item>();
    private Thread mThread;
    /**
     * Cleared by saveMp4Finish; the worker exits once this is false and the queue is empty.
     */
    private boolean mbRunning;
    /**
     * Set by the worker on its first write error; later items are dropped and the file is deleted
     * at finish.
     */
    private boolean mbFailed;

    private String mPath;
    private SeekableByteChannel mChannel;
    private MP4Muxer mMuxer;
    private MuxerTrack mVideoTrack;
    private PCMMP4MuxerTrack mAudioTrack;
    private H264Encoder mEncoder;
    private ByteBuffer mEncodeBuf;
    private int mWidth;
    private int mHeight;

    /**
     * Newest accepted video timestamp, used to drop repeats; -1 before the first frame.
     */
    private long mLastQueuedTs = -1;
    /**
     * Time of the first encoded frame, subtracted so the file's timeline starts at 0.
     */
    private long mFirstTs = -1;
    /**
     * Encoded frame kept back, because its duration is the gap to the next frame's pts.
     */
    private Packet mPending;
    private int mFrameNo;

    public boolean saveMp4Begin(String path, int vBitrate, int w, int h, int aBitrate, int sampleRate, int channels) {
        // A set mMuxer means a recording is open, so one instance records one file at a time.
        if (mMuxer != null || path == null || w <= 0 || h <= 0) {
            return false;
        }
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            mChannel = NIOUtils.writableChannel(file);
            mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
            mVideoTrack = mMuxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(w, h), ColorSpace.YUV420J));
            // jcodec's encoder keeps a constant quality; vBitrate has no rate control to go to.
            mAudioTrack = null;
            // Audio gets a track only when all three values are positive; otherwise saveMp4Frame
            // drops audio chunks.
            if (aBitrate > 0 && sampleRate > 0 && channels > 0) {
                // 16-bit signed samples; the last argument false marks little-endian.
                mAudioTrack = mMuxer.addPCMAudioTrack(new AudioFormat(sampleRate, 16, channels, true, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Undoes the partial open and removes the half-written file, so a later begin can
            // start afresh.
            NIOUtils.closeQuietly(mChannel);
            new File(path).delete();
            mChannel = null;
            mMuxer = null;
            return false;
        }
        mPath = path;
        // Reset for every recording; the buffer is sized lazily from the first picture in
        // writeVideo.
        mEncodeBuf = null;
        mLastQueuedTs = -1;
        mFirstTs = -1;
        mPending = null;
        mFrameNo = 0;
        mbFailed = false;
        mWidth = w;
        mHeight = h;
        mEncoder = H264Encoder.createH264Encoder();
        mEncoder.setKeyInterval(KEY_INTERVAL);
        mbRunning = true;
        mThread = new Thread("VideoRecorder") {
            @Override
            public void run() {
                encodeLoop();
            }
        };
        mThread.start();
        return true;
    }

    public void setProcessListener(OnProcessListener listener) {
        mListener = listener;
    }

    public void saveMp4Frame(byte[] data, int len, int tag, int w, int h) {
        if (data == null || len <= 0 || len > data.length) {
            return;
        }
        Item item = new Item();
        // Audio is chosen only for a tag of 3000000 or more with both sizes at or below 0;
        // anything else is treated as video.
        if (tag >= TAG_AUDIO && w <= 0 && h <= 0) {
            if (mAudioTrack == null) {
                return;
            }
            item.audio = true;
        } else {
            // The encoder was set up for one size; frames of another size or shorter than a
            // picture are left out.
            if (w != mWidth || h != mHeight || len < frameSize(w, h)) {
                return;
            }
            // For example, tag 2000040 gives ts 40.
            item.ts = tag - TAG_VIDEO;
        }
        synchronized (mQueue) {
            if (!mbRunning) {
                return;
            }
            if (!item.audio) {
                // Repeated or backward frames are dropped: after 40, another 40 or a 30 is
                // skipped.
                if (item.ts <= mLastQueuedTs) {
                    return;
                }
                mLastQueuedTs = item.ts;
            }
            // Copied so the caller may reuse its buffer as soon as this returns.
            item.data = new byte[len];
            System.arraycopy(data, 0, item.data, 0, len);
            // Blocks the caller while the queue is full; the worker's notifyAll or saveMp4Finish
            // wakes it.
            while (mbRunning && mQueue.size() >= QUEUE_MAX) {
                try {
                    mQueue.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (!mbRunning) {
                return;
            }
            mQueue.addLast(item);
            mQueue.notifyAll();
        }
    }

    /**
     * Blocks until the worker thread has exited; with discard true the queue is emptied first and
     * the file is deleted.
     */
    public void saveMp4Finish(boolean discard) {
        if (mMuxer == null) {
            return;
        }
        int total;
        synchronized (mQueue) {
            mbRunning = false;
            if (discard) {
                mQueue.clear();
            }
            // The count is fixed here, so the percentages are of the items left at stop time.
            total = mQueue.size();
            mQueue.notifyAll();
        }
        OnProcessListener listener = mListener;
        if (!discard && listener != null) {
            listener.onProccess(0, 100);
        }
        // Reports the draining of the queue while the worker writes what is left.
        int last = -1;
        while (mThread.isAlive()) {
            int left;
            synchronized (mQueue) {
                left = mQueue.size();
            }
            // With total 10 and 4 left, this gives 60; an empty queue reports 100 at once.
            int percent = total > 0 ? (total - left) * 100 / total : 100;
            if (!discard && listener != null && percent != last) {
                listener.onProccess(1, percent);
                last = percent;
            }
            try {
                // Waits at most 50 ms so the queue size is polled in between.
                mThread.join(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        boolean ok = !discard && !mbFailed;
        if (ok) {
            try {
                if (mPending != null) {
                    // The last frame lasts as long as the average frame before it.
                    long duration = mFrameNo > 1 ? Math.max(1, mPending.getPts() / (mFrameNo - 1)) : DEFAULT_FRAME_MS;
                    mPending.setDuration(duration);
                    mVideoTrack.addFrame(mPending);
                    mPending = null;
                    // Writes the MP4 index after all samples; any exception here leads to the file
                    // being deleted below.
                    mMuxer.finish();
                } else {
                    // No video frame was ever encoded, so the file is removed.
                    ok = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
        }
        NIOUtils.closeQuietly(mChannel);
        if (!ok) {
            new File(mPath).delete();
        }
        mMuxer = null;
        mChannel = null;
        if (!discard && listener != null) {
            // Ensures a final 100, even if the poll loop never ran or last saw less.
            if (last != 100) {
                listener.onProccess(1, 100);
            }
            listener.onProccess(2, 100);
        }
    }

    /**
     * Bytes in an I420 frame: the full Y plane plus two chroma planes with halves rounded up; 5x3
     * gives 15 + 2*3*2 = 27.
     */
    private static int frameSize(int w, int h) {
        return w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
    }

    /**
     * Worker body: it drains the queue until saveMp4Finish clears mbRunning and nothing is left.
     */
    private void encodeLoop() {
        while (true) {
            Item item;
            synchronized (mQueue) {
                while (mbRunning && mQueue.isEmpty()) {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Reached when stopped; items still queued are written first, so a finish without
                // discard keeps everything.
                if (mQueue.isEmpty()) {
                    return;
                }
                item = mQueue.removeFirst();
                // Wakes a producer that is blocked on a full queue, and the finishing thread.
                mQueue.notifyAll();
            }
            // After a failure, items are still taken off so producers and finish are not held up.
            if (mbFailed) {
                continue;
            }
            try {
                if (item.audio) {
                    mAudioTrack.addSamples(ByteBuffer.wrap(item.data));
                } else {
                    writeVideo(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mbFailed = true;
            }
        }
    }

    /**
     * Converts one I420 item into a jcodec Picture, encodes it, and emits the previous pending
     * packet.
     */
    private void writeVideo(Item item) throws java.io.IOException {
        Picture pic = Picture.create(mWidth, mHeight, ColorSpace.YUV420J);
        int off = 0;
        for (int p = 0; p < 3; p++) {
            int pw = p == 0 ? mWidth : (mWidth + 1) / 2;
            int ph = p == 0 ? mHeight : (mHeight + 1) / 2;
            byte[] plane = pic.getPlaneData(p);
            // Rows are placed by the plane's own width, which the packed source rows of pw bytes
            // need not match.
            int stride = pic.getPlaneWidth(p);
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) {
                    // jcodec keeps 8-bit samples shifted down by 128
                    plane[y * stride + x] = (byte) ((item.data[off + y * pw + x] & 0xff) - 128);
                }
            }
            // Moves to the next plane: U follows Y, and V follows U.
            off += pw * ph;
        }
        // Sized once from the first picture, because every frame has the same size.
        if (mEncodeBuf == null) {
            mEncodeBuf = ByteBuffer.allocate(mEncoder.estimateBufferSize(pic));
        }
        mEncodeBuf.clear();
        VideoEncoder.EncodedFrame ef = mEncoder.encodeFrame(pic, mEncodeBuf);
        // Copied because mEncodeBuf is reused for the next frame while this packet waits in
        // mPending.
        ByteBuffer data = NIOUtils.clone(ef.getData());

        if (mFirstTs < 0) {
            mFirstTs = item.ts;
        }
        long pts = item.ts - mFirstTs;
        if (mPending != null) {
            // The previous frame lasts until this one: pts 0 followed by pts 40 gives it 40.
            mPending.setDuration(pts - mPending.getPts());
            mVideoTrack.addFrame(mPending);
        }
        // A timescale of 1000 keeps pts and durations in ms.
        mPending = Packet.createPacket(data, pts, 1000, DEFAULT_FRAME_MS, mFrameNo++,
                ef.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
    }
}
