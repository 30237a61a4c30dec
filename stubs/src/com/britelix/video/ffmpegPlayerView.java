/*
 * Stand-in for the camera's live-stream renderer (a native ffmpeg player that is not served).
 * It decodes nothing: forceopen reports playing, the view shows a plain frame, getVideoData hands
 * out that frame (YUV420 planar, 320x240) with a timestamp that rises by 40 ms (25 frames a
 * second) at each call, and SaveMp4/StopSaveMp4
 * write such frames (and the PCM given to SaveMp4Audio) to an MP4 through VideoRecorder, then
 * report status 5.
 */
package com.britelix.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class ffmpegPlayerView extends View {

    public interface OnVidePlayerListener {
        void onStatus(int status, long param);
    }

    private static final int STATUS_PLAYING = 1;
    private static final int STATUS_SAVED = 5;
    private static final int FRAME_W = 320;
    private static final int FRAME_H = 240;
    // the plain frame: Y, U, V, and about the same colour in RGB for the view
    private static final int Y = 70;
    private static final int U = 140;
    private static final int V = 100;
    private static final int FRAME_RGB = Color.rgb(18, 81, 87);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnVidePlayerListener mListener;
    private volatile boolean mbPlay;
    private static final int FRAME_MS = 40;
    private int mFrameCount;

    private VideoRecorder mRecorder;
    private volatile boolean mbSaving;
    private boolean mbSaveAudio;

    public ffmpegPlayerView(Context context) {
        super(context);
    }

    public ffmpegPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initVideoView(boolean b) {
    }

    public void setOnVidePlayerListener(OnVidePlayerListener listener) {
        mListener = listener;
    }

    public void forceopen(String url, boolean h264) {
        mbPlay = true;
        mFrameCount = 0;
        invalidate();
        postStatus(STATUS_PLAYING);
    }

    public void SetCacheMode(boolean b) {
    }

    public void SetSilentDownload(boolean b) {
    }

    public void pause() {
        mbPlay = false;
        invalidate();
    }

    public void close() {
        mbPlay = false;
        invalidate();
        StopSaveMp4(0);
    }

    public void onPauseView() {
    }

    public void onResumeView() {
    }

    public boolean isPlay() {
        return mbPlay;
    }

    /** Fills buf with the current frame and whts with {width, height, timestamp ms}; returns its length, 0 when not playing. */
    public synchronized int getVideoData(byte[] buf, int[] whts) {
        int len = FRAME_W * FRAME_H * 3 / 2;
        if (!mbPlay || buf == null || buf.length < len || whts == null || whts.length < 3) {
            return 0;
        }
        fillFrame(buf, FRAME_W, FRAME_H);
        whts[0] = FRAME_W;
        whts[1] = FRAME_H;
        whts[2] = FRAME_MS * mFrameCount++;
        return len;
    }

    public void SaveMp4(final String path, final int vBitrate, final int w, final int h, final int aBitrate,
                        final int sampleRate, final int channels, final boolean bAudio) {
        if (mbSaving) {
            return;
        }
        final VideoRecorder recorder = new VideoRecorder();
        if (!recorder.saveMp4Begin(path, vBitrate, w, h, bAudio ? aBitrate : 0, sampleRate, channels)) {
            return;
        }
        mRecorder = recorder;
        mbSaveAudio = bAudio;
        mbSaving = true;
        new Thread("ffmpegPlayerView-save") {
            @Override
            public void run() {
                byte[] frame = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
                fillFrame(frame, w, h);
                int ts = 0;
                while (mbSaving) {
                    recorder.saveMp4Frame(frame, frame.length, 2000000 + ts, w, h);
                    ts += FRAME_MS;
                    try {
                        Thread.sleep(FRAME_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                synchronized (ffmpegPlayerView.this) {
                    mRecorder = null;
                }
                recorder.saveMp4Finish(false);
                postStatus(STATUS_SAVED);
            }
        }.start();
    }

    public void SaveMp4Audio(byte[] pcm, int len) {
        VideoRecorder recorder;
        synchronized (this) {
            recorder = mbSaving && mbSaveAudio ? mRecorder : null;
        }
        if (recorder != null) {
            recorder.saveMp4Frame(pcm, len, 3000000 + 1, 0, 0);
        }
    }

    public void StopSaveMp4(int timeout) {
        mbSaving = false;
    }

    public boolean IsSaveMp4() {
        return mbSaving;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(mbPlay ? FRAME_RGB : Color.BLACK);
    }

    private static void fillFrame(byte[] buf, int w, int h) {
        int ySize = w * h;
        int cSize = ((w + 1) / 2) * ((h + 1) / 2);
        Arrays.fill(buf, 0, ySize, (byte) Y);
        Arrays.fill(buf, ySize, ySize + cSize, (byte) U);
        Arrays.fill(buf, ySize + cSize, ySize + 2 * cSize, (byte) V);
    }

    private void postStatus(final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onStatus(status, 0);
                }
            }
        });
    }
}
