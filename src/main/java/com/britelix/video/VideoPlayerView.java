/*
 * Plays a local file, a URL (downloaded first) or a file still being written, with its own
 * controls. The counter mSession advances whenever media is opened, replaced or closed. Each
 * MediaPlayer callback, posted status and download result compares the session it captured, so
 * events of older media are dropped. openMedia builds a MediaPlayer and prepares it
 * asynchronously. onMediaPrepared seeks to mStartPos and starts playback, while onMediaEnd and
 * onMediaFailed tell a real end from a growing file that ran out. The surface from initVideoView
 * goes to whichever player exists when it appears.
 */
package com.britelix.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britelix.ucam_twz.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * A video player on android.media.MediaPlayer with its own controls (play/pause, progress bar,
 * full screen, leave full screen).
 *
 * Status codes given to OnVidePlayerListener, always on the main thread:
 * 10000 loading started (a file or URL is being opened, downloaded or buffered),
 * 10001 the media could not be opened or played, 10002 playback reached the end (with replay on it
 * starts again), 10007 the media is ready and playing.
 *
 * A file that is still being written (open_datamode=2 or downplay) is played as far as it goes;
 * when playback runs out of data IsReadCache() becomes true and ReadCache() opens the file again
 * at the position reached. ReadCacheFinish() says the file is complete.
 */
public class VideoPlayerView extends FrameLayout {

    public interface OnVidePlayerListener {
        void onStatus(int status, long param);
    }

    public interface OnVideoCtrlListener {
        /** 1 when playback runs, 0 when it stops or pauses. */
        void onCtrlStatus(int status);
    }

    public interface OnVideoProgressListener {
        /** Playback position in ms while playing (status 1). */
        void onProgress(int status, long time);
    }

    private static final int STATUS_LOADING = 10000;
    private static final int STATUS_OPEN_FAILED = 10001;
    private static final int STATUS_END = 10002;
    private static final int STATUS_READY = 10007;
    /**
     * The progress bar runs 0-1000, so a position maps as pos * 1000 / duration. Example: 30 s of
     * 120 s gives 250.
     */
    private static final int SEEK_MAX = 1000;
    /**
     * Milliseconds between progress updates while playing.
     */
    private static final int PROGRESS_INTERVAL = 200;

    /**
     * Bound to the main looper, so posts from the download thread run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private View mVideoView;
    private Surface mSurface;
    private View mCtrlBar;
    private ImageView mPlayButton;
    private ImageView mMaxButton;
    private ImageView mMaxCancelButton;
    private SeekBar mSeekBar;
    private TextView mCurTime;
    private TextView mTotalTime;
    private View mLoading;
    private boolean mbShowPlay = true;
    private boolean mbShowMax = true;
    private boolean mbShowSeek = true;
    private boolean mbShowMaxCancel = true;
    private boolean mbFullScreen;
    private boolean mbTracking;

    private OnVidePlayerListener mListener;
    private OnVideoCtrlListener mCtrlStatusListener;
    private OnVideoProgressListener mProgressListener;
    private View.OnClickListener mCtrlListener;

    private MediaPlayer mPlayer;
    /**
     * Volatile because the download thread reads it to stop a download that has been superseded.
     */
    private volatile int mSession;
    private String mPath;
    /**
     * True only between onPrepared and release; every MediaPlayer query is guarded by it.
     */
    private boolean mbPrepared;
    /**
     * Ensures STATUS_READY is sent once per media, even when a growing file or a finished download
     * is opened again.
     */
    private boolean mbReady;
    /**
     * Tells onMediaPrepared to start playback; pause clears it, and startPlayback sets it while
     * the player is still preparing.
     */
    private boolean mbStartOnPrepared;
    /**
     * Position to seek to after preparing. For a growing file it is where playback ran out, and
     * getPosition returns it while no player is prepared.
     */
    private long mStartPos;
    private boolean mbCacheMode;
    private boolean mbCacheFinish;
    /**
     * The current player was opened before the file was complete, so its end is not the real end
     * even once mbCacheFinish is set.
     */
    private boolean mbPlayerPartial;
    private boolean mbNeedReadCache;
    private boolean mbReadingCache;
    private boolean mbRePlay;
    /**
     * A pause by the user, which autoplay and onResumeView respect; autopause leaves it unset.
     */
    private boolean mbUserPause;
    private boolean mbViewPaused;
    /**
     * Set only when onPauseView paused running playback, or when preparation finished while the
     * view was paused.
     */
    private boolean mbResumeOnView;
    /**
     * Arrived part of the file, in percent 0-100.
     */
    private int mSecondary;
    private int mVideoWidth;
    private int mVideoHeight;

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.video_player_bg);
        LayoutInflater.from(context).inflate(R.layout.video_player_view, this, true);
        mCtrlBar = findViewById(R.id.video_ctrl_bar);
        mPlayButton = (ImageView) findViewById(R.id.video_play);
        mMaxButton = (ImageView) findViewById(R.id.video_maxplay);
        mMaxCancelButton = (ImageView) findViewById(R.id.video_maxcanale);
        mSeekBar = (SeekBar) findViewById(R.id.video_seekbar);
        mCurTime = (TextView) findViewById(R.id.video_curtime);
        mTotalTime = (TextView) findViewById(R.id.video_totaltime);
        mLoading = findViewById(R.id.video_loading);

        // One handler serves all three buttons. When mCtrlListener is set it takes every click,
        // and the play button then no longer toggles playback by itself.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCtrlListener != null) {
                    mCtrlListener.onClick(v);
                } else if (v.getId() == R.id.video_play) {
                    if (isPlay()) {
                        pause();
                    } else {
                        play();
                    }
                }
            }
        };
        mPlayButton.setOnClickListener(click);
        mMaxButton.setOnClickListener(click);
        mMaxCancelButton.setOnClickListener(click);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // While dragging, only the time label follows the thumb; the seek happens on
                    // release. Example: progress 250 with duration 120000 shows 00:30.
                    mCurTime.setText(timeString((long) progress * getDuration() / SEEK_MAX));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // mbTracking stops updateProgress from moving the thumb under the user's finger.
                mbTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mbTracking = false;
                int progress = seekBar.getProgress();
                // a file still being written can only be played as far as it has arrived
                if (mbCacheMode && !mbCacheFinish && progress > mSeekBar.getSecondaryProgress()) {
                    progress = mSeekBar.getSecondaryProgress();
                }
                // Progress maps back to ms, the reverse of updateProgress.
                seek((long) progress * getDuration() / SEEK_MAX);
            }
        });
    }

    /** Creates the video surface: a TextureView (true, can move between lists' rows) or a SurfaceView. */
    public void initVideoView(boolean bTexture) {
        if (mVideoView != null) {
            // When the surface is replaced, the old view's destroy callback detaches its surface
            // from the player.
            removeView(mVideoView);
        }
        if (bTexture) {
            TextureView texture = new TextureView(getContext());
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                    setSurface(new Surface(st));
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    Surface old = mSurface;
                    setSurface(null);
                    // This Surface was created from the SurfaceTexture here, so it is released
                    // here after the player has been detached. Returning true lets the TextureView
                    // release the SurfaceTexture.
                    if (old != null) {
                        old.release();
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture st) {
                }
            });
            mVideoView = texture;
        } else {
            SurfaceView surface = new SurfaceView(getContext());
            surface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    setSurface(holder.getSurface());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // The holder owns this Surface, so it is only detached, not released.
                    setSurface(null);
                }
            });
            mVideoView = surface;
        }
        // Index 0 puts the video under the controls inflated in the constructor.
        addView(mVideoView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        fitVideo();
    }

    /** Which controls show: play/pause, full screen, progress bar with times, leave full screen. */
    public void initCtrlView(boolean bPlay, boolean bMaxPlay, boolean bSeek, boolean bMaxCancel) {
        mbShowPlay = bPlay;
        mbShowMax = bMaxPlay;
        mbShowSeek = bSeek;
        mbShowMaxCancel = bMaxCancel;
        updateCtrlViews();
    }

    public void setOnVidePlayerListener(OnVidePlayerListener listener) {
        mListener = listener;
    }

    /** Clicks on video_play, video_maxplay and video_maxcanale go here instead of the view's own handling. */
    public void setOnCtrlListener(View.OnClickListener listener) {
        mCtrlListener = listener;
    }

    public void setOnVideoCtrlListener(OnVideoCtrlListener listener) {
        mCtrlStatusListener = listener;
    }

    public void setOnVideoProgressListener(OnVideoProgressListener listener) {
        mProgressListener = listener;
    }

    /** Opens a file or URL and plays it. opts: "video_hwaccel=n;open_datamode=m", m 2 = file still being written. */
    public void open(String path, String opts) {
        // Only open_datamode=2 selects the growing-file mode; the other options in opts are not
        // read here.
        openMedia(path, "2".equals(option(opts, "open_datamode")), 0, false);
    }

    /** Opens a complete file, whatever was open before. */
    public void forceopen(String path, String opts) {
        openMedia(path, false, 0, false);
    }

    /** Plays a file that is still being written (see ReadCache). */
    public void downplay(String path, String opts) {
        openMedia(path, true, 0, false);
    }

    /**
     * Downloads url into cacheDir (as its last path segment) and plays the copy once it is
     * complete; with bCache a complete copy from before is played without downloading.
     */
    public void downplayopen(final String url, String cacheDir, boolean bCache) {
        final File target = new File(cacheDir, cacheName(url));
        if (bCache && target.isFile()) {
            openMedia(target.getPath(), false, 0, false);
            return;
        }
        // Old media is stopped and the session advanced before the download, so the result of any
        // earlier download is dropped.
        stopMedia();
        mbUserPause = false;
        final int session = ++mSession;
        // mPath holds the URL during the download, so isOpen is true and play() only marks
        // playback to start once prepared.
        mPath = url;
        startLoading();
        new Thread("VideoDownload") {
            @Override
            public void run() {
                final boolean ok = download(url, target, session);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped when anything was opened or closed while
                        // downloading.
                        if (session != mSession) {
                            return;
                        }
                        if (ok) {
                            // again is true because loading was already reported; a pause made
                            // during the download also stays.
                            openMedia(target.getPath(), false, 0, true);
                        } else {
                            mPath = null;
                            mLoading.setVisibility(View.GONE);
                            postStatus(STATUS_OPEN_FAILED);
                        }
                    }
                });
            }
        }.start();
    }

    public void SetRePlay(boolean bRePlay) {
        mbRePlay = bRePlay;
    }

    public boolean isRePlay() {
        return mbRePlay;
    }

    public void play() {
        mbUserPause = false;
        startPlayback();
    }

    public void pause() {
        mbUserPause = true;
        // Cleared so a player still preparing does not start when it is ready.
        mbStartOnPrepared = false;
        pausePlayback();
    }

    /** Plays again after autopause, unless the user paused. */
    public void autoplay() {
        if (!mbUserPause) {
            startPlayback();
        }
    }

    /** Pauses while data is missing; not a user pause. */
    public void autopause() {
        pausePlayback();
    }

    /** Stops and forgets the media and resets the controls. No status is reported. */
    public void close() {
        // Read before stopMedia, because isPlay is false once the player is released.
        boolean wasPlaying = isPlay();
        stopMedia();
        // stopMedia does not change the session, so it is advanced here to turn pending callbacks,
        // posts and downloads stale.
        mSession++;
        mbRePlay = false;
        CleanCtrlStatus(false);
        if (wasPlaying) {
            ctrlStatus(0);
        }
    }

    /** Stops and forgets the media before another one is chosen; the controls stay as they are. */
    public void preclose() {
        boolean wasPlaying = isPlay();
        stopMedia();
        // Unlike close, replay and the controls' progress and times are kept.
        mSession++;
        if (wasPlaying) {
            ctrlStatus(0);
        }
    }

    public boolean isPlay() {
        // The player is asked only once it is prepared.
        return mPlayer != null && mbPrepared && mPlayer.isPlaying();
    }

    public boolean isOpen() {
        return mPath != null;
    }

    public boolean isUserPause() {
        return mbUserPause;
    }

    public long getPosition() {
        if (mPlayer != null && mbPrepared) {
            return mPlayer.getCurrentPosition();
        }
        return mStartPos;
    }

    public long getDuration() {
        if (mPlayer != null && mbPrepared) {
            // MediaPlayer gives -1 when no duration is known; that becomes 0.
            return Math.max(0, mPlayer.getDuration());
        }
        return 0;
    }

    public void seek(long ms) {
        if (mPlayer != null && mbPrepared) {
            mPlayer.seekTo((int) ms);
            updateProgress();
        } else {
            // Before preparation the position is stored and applied in onMediaPrepared.
            mStartPos = ms;
        }
    }

    /** Configuration.ORIENTATION_PORTRAIT shows the normal controls; any other value the full-screen ones. */
    public void updateOrientation(int orientation) {
        mbFullScreen = orientation != Configuration.ORIENTATION_PORTRAIT;
        mMaxButton.setSelected(mbFullScreen);
        updateCtrlViews();
    }

    public void onPauseView() {
        mbViewPaused = true;
        // mbResumeOnView is set only when this call paused running playback, so onResumeView
        // restarts only what it stopped.
        if (isPlay()) {
            pausePlayback();
            mbResumeOnView = true;
        }
    }

    public void onResumeView() {
        mbViewPaused = false;
        if (mbResumeOnView) {
            mbResumeOnView = false;
            // A user pause made while the view was paused wins over resuming.
            if (!mbUserPause) {
                startPlayback();
            }
        }
    }

    /** Resets progress, download progress and times; shows the loading sign when asked. */
    public void CleanCtrlStatus(boolean bLoading) {
        mSeekBar.setProgress(0);
        mSecondary = 0;
        mSeekBar.setSecondaryProgress(0);
        mCurTime.setText(timeString(0));
        mTotalTime.setText(timeString(0));
        mPlayButton.setSelected(false);
        // The user pause is cleared here as well.
        mbUserPause = false;
        mLoading.setVisibility(bLoading ? View.VISIBLE : View.GONE);
    }

    /** True when playback of a file still being written ran out of data (ReadCache continues). */
    public boolean IsReadCache() {
        return mbNeedReadCache;
    }

    /** True while ReadCache is opening the file again. */
    public boolean isReadCache() {
        return mbReadingCache;
    }

    /** Opens the growing file again and goes on from where playback stopped. */
    public void ReadCache() {
        if (!mbNeedReadCache || mPath == null) {
            return;
        }
        // The flag is cleared first so repeated calls open the file only once. With again set,
        // mbCacheFinish is kept; once the file is complete, mbPlayerPartial becomes false and the
        // next end is the real end.
        mbNeedReadCache = false;
        mbReadingCache = true;
        openMedia(mPath, true, mStartPos, true);
    }

    /** The file being written is complete: its end is now the real end. */
    public void ReadCacheFinish() {
        mbCacheFinish = true;
        // When playback is already waiting at the old end, the file is opened again at once.
        if (mbNeedReadCache) {
            ReadCache();
        }
    }

    /** How much of the file has arrived, 0-100. */
    public void setSecondaryProgress(int progress) {
        // Clamped, then scaled to the bar. Example: 37 becomes 370 of 1000.
        mSecondary = Math.max(0, Math.min(100, progress));
        mSeekBar.setSecondaryProgress(mSecondary * SEEK_MAX / 100);
    }

    /** Arrived part minus played part, in percent of the progress bar. */
    public int getSeekBarGap() {
        // Example: secondary 60 and progress 450 give 60 - 45 = 15. The gap is negative when
        // playback is ahead of the data.
        return mSecondary - mSeekBar.getProgress() * 100 / SEEK_MAX;
    }

    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    private void startLoading() {
        mLoading.setVisibility(View.VISIBLE);
        postStatus(STATUS_LOADING);
    }

    /**
     * again: the same media goes on (a growing file read again, or a download that finished), so
     * no new loading status is given, ready is given only once, and the user's pause stays.
     */
    private void openMedia(String path, boolean cacheMode, long startPos, boolean again) {
        // The old player is released first, and its callbacks are ignored once the session
        // advances on the next line.
        releasePlayer();
        final int session = ++mSession;
        mPath = path;
        if (!again) {
            mbCacheFinish = false;
            mbNeedReadCache = false;
            mbReadingCache = false;
            mbReady = false;
            mbUserPause = false;
            startLoading();
        }
        mbCacheMode = cacheMode;
        // A player opened before ReadCacheFinish can end only at the part that had arrived.
        mbPlayerPartial = cacheMode && !mbCacheFinish;
        mStartPos = startPos;
        // A user pause carried over by a reopen leaves the new player prepared but not started.
        mbStartOnPrepared = !mbUserPause;
        if (mVideoView == null) {
            // A TextureView is created when the app set up none.
            initVideoView(true);
        }
        final MediaPlayer mp = new MediaPlayer();
        mPlayer = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (session == mSession) {
                    onMediaPrepared();
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (session == mSession) {
                    onMediaEnd();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (session == mSession) {
                    onMediaFailed();
                }
                // Returning true marks the error handled, so MediaPlayer does not call the
                // completion listener after it.
                return true;
            }
        });
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer player, int what, int extra) {
                if (session != mSession) {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    startLoading();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mLoading.setVisibility(View.GONE);
                }
                return false;
            }
        });
        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                // The size is stored and the surface refitted to the new aspect ratio.
                mVideoWidth = width;
                mVideoHeight = height;
                fitVideo();
            }
        });
        try {
            mp.setDataSource(path);
            if (mSurface != null) {
                // With no surface yet, setSurface attaches one to this player when it appears.
                mp.setSurface(mSurface);
            }
            mp.prepareAsync();
        } catch (Exception e) {
            // A failure to open is handled like a playback error, so a growing file not yet
            // readable waits for ReadCache.
            onMediaFailed();
        }
    }

    private void onMediaPrepared() {
        mbPrepared = true;
        mbReadingCache = false;
        mLoading.setVisibility(View.GONE);
        mTotalTime.setText(timeString(getDuration()));
        if (mStartPos > 0) {
            // This restores the user's early seek, or the place where a growing file ran out.
            mPlayer.seekTo((int) mStartPos);
        }
        if (mbStartOnPrepared && !mbUserPause) {
            // While the view is paused, the start is left to onResumeView.
            if (mbViewPaused) {
                mbResumeOnView = true;
            } else {
                startPlayback();
            }
        }
        updateProgress();
        if (!mbReady) {
            mbReady = true;
            postStatus(STATUS_READY);
        }
    }

    private void onMediaEnd() {
        // In cache mode the end is real only when the file was complete before this player opened.
        // Example: the file completes during playback, so mbCacheFinish is true but
        // mbPlayerPartial is still true, and ReadCache reopens at once.
        if (mbCacheMode && (!mbCacheFinish || mbPlayerPartial)) {
            // only the end of what has arrived so far
            mStartPos = mPlayer.getCurrentPosition();
            mbNeedReadCache = true;
            mPlayButton.setSelected(false);
            mLoading.setVisibility(View.VISIBLE);
            ctrlStatus(0);
            if (mbCacheFinish) {
                ReadCache();
            }
            return;
        }
        postStatus(STATUS_END);
        // With replay, STATUS_END is still posted on each pass before playback restarts.
        if (mbRePlay) {
            mPlayer.seekTo(0);
            mPlayer.start();
            updateProgress();
        } else {
            // Without replay the progress task stops and the bar is shown full at the total time.
            mHandler.removeCallbacks(mProgressTask);
            mSeekBar.setProgress(SEEK_MAX);
            mCurTime.setText(timeString(getDuration()));
            mPlayButton.setSelected(false);
            ctrlStatus(0);
        }
    }

    private void onMediaFailed() {
        boolean wasPlaying = isPlay();
        // Read before release, because getPosition falls back to mStartPos once the player is
        // gone.
        long pos = getPosition();
        releasePlayer();
        if (mbCacheMode && !mbCacheFinish) {
            // the file has not arrived far enough yet; ReadCache tries again
            mStartPos = pos;
            mbReadingCache = false;
            mbNeedReadCache = true;
            mLoading.setVisibility(View.VISIBLE);
        } else {
            mPath = null;
            mbReadingCache = false;
            mbNeedReadCache = false;
            mLoading.setVisibility(View.GONE);
            mPlayButton.setSelected(false);
            postStatus(STATUS_OPEN_FAILED);
        }
        if (wasPlaying) {
            ctrlStatus(0);
        }
    }

    private void startPlayback() {
        if (mPlayer != null && mbPrepared) {
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
                ctrlStatus(1);
            }
            mPlayButton.setSelected(true);
            mLoading.setVisibility(View.GONE);
            mHandler.removeCallbacks(mProgressTask);
            mHandler.postDelayed(mProgressTask, PROGRESS_INTERVAL);
        } else if (mPath != null) {
            // Not prepared yet: playback is marked to start when preparation finishes.
            mbStartOnPrepared = true;
        }
    }

    private void pausePlayback() {
        if (isPlay()) {
            mPlayer.pause();
            // The stop is reported only when playback was actually running.
            ctrlStatus(0);
        }
        mPlayButton.setSelected(false);
        mHandler.removeCallbacks(mProgressTask);
    }

    private void stopMedia() {
        // Unlike releasePlayer, the media and its cache state are forgotten too.
        releasePlayer();
        mPath = null;
        mbCacheMode = false;
        mbCacheFinish = false;
        mbNeedReadCache = false;
        mbReadingCache = false;
        mbReady = false;
        mStartPos = 0;
        mbResumeOnView = false;
        mLoading.setVisibility(View.GONE);
        mPlayButton.setSelected(false);
    }

    private void releasePlayer() {
        mHandler.removeCallbacks(mProgressTask);
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPlayer = null;
        }
        mbPrepared = false;
    }

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (isPlay() && mProgressListener != null) {
                mProgressListener.onProgress(1, getPosition());
            }
            if (isPlay()) {
                // The task reschedules itself only while playing; startPlayback posts it again.
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private void updateProgress() {
        if (mPlayer == null || !mbPrepared || mbTracking) {
            return;
        }
        long duration = getDuration();
        long pos = mPlayer.getCurrentPosition();
        // Example: pos 30000 of 120000 gives 250. A duration of 0 keeps the bar at 0.
        mSeekBar.setProgress(duration > 0 ? (int) (pos * SEEK_MAX / duration) : 0);
        mCurTime.setText(timeString(pos));
    }

    private void ctrlStatus(int status) {
        if (mCtrlStatusListener != null) {
            mCtrlStatusListener.onCtrlStatus(status);
        }
    }

    private void postStatus(final int status) {
        // The session is captured when posting, not when the runnable runs. The param is always 0.
        final int session = mSession;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // a status of media that was closed or replaced since is dropped
                if (mListener != null && session == mSession) {
                    mListener.onStatus(status, 0);
                }
            }
        });
    }

    private void setSurface(Surface surface) {
        // Null detaches the player from the surface that went away.
        mSurface = surface;
        if (mPlayer != null) {
            try {
                mPlayer.setSurface(surface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateCtrlViews() {
        mPlayButton.setVisibility(mbShowPlay ? View.VISIBLE : View.GONE);
        mMaxButton.setVisibility(mbShowMax ? View.VISIBLE : View.GONE);
        int seek = mbShowSeek ? View.VISIBLE : View.GONE;
        mSeekBar.setVisibility(seek);
        mCurTime.setVisibility(seek);
        mTotalTime.setVisibility(seek);
        // The bar hides when none of its three controls shows. The cancel button shows only in
        // full screen.
        mCtrlBar.setVisibility(mbShowPlay || mbShowMax || mbShowSeek ? View.VISIBLE : View.GONE);
        mMaxCancelButton.setVisibility(mbShowMaxCancel && mbFullScreen ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the layout params change after the current layout pass rather than inside it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                fitVideo();
            }
        });
    }

    /** Sizes the surface to the video's aspect ratio inside the view. */
    private void fitVideo() {
        if (mVideoView == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        LayoutParams lp = (LayoutParams) mVideoView.getLayoutParams();
        int lw = LayoutParams.MATCH_PARENT;
        int lh = LayoutParams.MATCH_PARENT;
        if (w > 0 && h > 0 && mVideoWidth > 0 && mVideoHeight > 0) {
            // Products are compared in long to avoid int overflow. Example: view 1080x1920 and
            // video 1920x1080 are limited by width, giving 1080 x 607. An unknown size keeps the
            // surface filling the view.
            if ((long) mVideoWidth * h > (long) w * mVideoHeight) {
                lw = w;
                lh = (int) ((long) w * mVideoHeight / mVideoWidth);
            } else {
                lw = (int) ((long) h * mVideoWidth / mVideoHeight);
                lh = h;
            }
        }
        if (lp.width != lw || lp.height != lh) {
            lp.width = lw;
            lp.height = lh;
            mVideoView.setLayoutParams(lp);
        }
    }

    private boolean download(String url, File target, int session) {
        // Data goes to a .tmp file that is renamed only when complete, so a target present for
        // bCache is a full copy.
        File tmp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        boolean ok = false;
        try {
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A response other than 200 fails; finally removes the tmp file.
                return false;
            }
            // -1 when the length is unknown: the percent then stays 0 and any length is accepted.
            long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[16384];
            long done = 0;
            int last = -1;
            int n;
            while ((n = in.read(buf)) > 0) {
                // Checked on each chunk, so a download overtaken by other media stops early.
                if (session != mSession) {
                    return false;
                }
                out.write(buf, 0, n);
                done += n;
                // Example: 8 MB of 32 MB gives 25. Only changes are posted.
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent != last) {
                    last = percent;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread and shows only when the progress bar is
                            // enabled.
                            if (mbShowSeek) {
                                setSecondaryProgress(percent);
                            }
                        }
                    });
                }
            }
            // Closed before the rename so every byte is written.
            out.close();
            out = null;
            // The rename happens only when the byte count matches the announced length.
            ok = (total <= 0 || done == total) && tmp.renameTo(target);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (!ok) {
                tmp.delete();
            }
        }
        return ok;
    }

    private static String cacheName(String url) {
        String name = url;
        // Example: a URL ending in /v/clip.mp4?t=1 gives clip.mp4. A URL ending in / gives an
        // empty name, which falls back to down plus the URL's hash.
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : "down" + url.hashCode();
    }

    private static String option(String opts, String key) {
        if (opts == null) {
            return null;
        }
        for (String item : opts.split(";")) {
            int eq = item.indexOf('=');
            // Example: "video_hwaccel=1;open_datamode=2" with key open_datamode gives "2". Items
            // without a key before '=' are skipped, and the first match wins.
            if (eq > 0 && item.substring(0, eq).trim().equals(key)) {
                return item.substring(eq + 1).trim();
            }
        }
        return null;
    }

    private static String timeString(long ms) {
        long sec = ms / 1000;
        // Example: 3725000 ms gives 1:02:05 and 65000 ms gives 01:05. Minutes are not capped below
        // an hour.
        if (sec >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
        }
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }
}
