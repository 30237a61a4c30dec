/*
 * Backs a list of forum posts whose rows show a thumbnail, a title and, for video posts, a play
 * marker. One shared VideoPlayerView is moved into the row at mPlayPosition, and that row swaps
 * its thumbnail frame for the video frame. Thumbnails missing from the memory cache are queued by
 * getView on a bounded deque. A background thread drains the queue by downloading or decoding each
 * image into the cache, then messages the handler so the list redraws. startPaly selects a row,
 * relocates the player and opens the media; stopPlay, pauseHide and player status callbacks clear
 * the selection and return rows to thumbnails.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class ForumOfficialListAdapter extends BaseAdapter {
    /**
     * One player instance serves every row; setVideoLayout detaches it from its current parent
     * before adding it to the selected row.
     */
    public VideoPlayerView mPlayerView;

    private List<ForumDataInfo>	mMediaList = new ArrayList<ForumDataInfo>();
    private Activity 			mActivity;
    private LayoutInflater 		mInflater;
    private View.OnClickListener mClickListener = null;

    /**
     * Index of the row hosting the player, or -1 when none; getView, isPlay and isPause all read
     * it.
     */
    public int  mPlayPosition = -1;

    /**
     * Pending thumbnail requests, guarded by synchronizing on the deque itself; startThumThread
     * replaces it with a fresh empty deque each time it runs.
     */
    private Deque<MediaItem>    mDeque;
    /**
     * At -1, addToLoadQueue ignores requests; startThumThread raises any value below 2 to 16.
     */
    private int                 mMaxDeque = 10;
    private MediaAdapterThread  mAdapterThread = null;
    /**
     * Counts queued plus in-progress requests: incremented when an item is queued, decremented
     * when the head-insert path drops the tail and after the worker finishes an item.
     */
    private int 		        mRunningCount;
    /**
     * Created during field initialization, so it handles messages on the looper of the thread that
     * constructs the adapter, and notifyDataSetChanged runs there rather than on the worker
     * thread.
     */
    private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);

    ForumOfficialListAdapter(Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);

        mPlayerView = new VideoPlayerView(activity);
        mPlayerView.initVideoView(true);
        mPlayerView.initCtrlView(true, true, true, true);

        // Status 10001 always closes the player and restores portrait; 10002 does the same only
        // when the player is not in replay mode. Clearing mPlayPosition and notifying makes the
        // selected row show its thumbnail again.
        mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
            @Override
            public void onStatus(int nType, long value) {
            	switch (nType) {
            	case 10001:
            		mPlayerView.close();
            		mPlayPosition = -1;
            		notifyDataSetChanged();
            		
    				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    				mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
            		break;
            		
            	case 10002:
            		if (!mPlayerView.isRePlay()) {
 	        			mPlayerView.close();
 	        			mPlayPosition = -1;
 	        			notifyDataSetChanged();
 	        			
        				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        				mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
            		}
            		break;
            	}
            }
        });

        mPlayerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        mPlayerView.setOnCtrlListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// video_play toggles between play and pause, video_maxcanale forces portrait, and
				// video_maxplay flips between portrait and landscape based on the current
				// configuration, leaving any other orientation value unchanged.
				switch (v.getId()) {
				case R.id.video_play:		
	    	    	if (isPause()) startPlay();
	    	    	else                  pausePlay();
					break;
					
				case R.id.video_maxcanale:
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					break;
					
				case R.id.video_maxplay:	
					int dir = mActivity.getResources().getConfiguration().orientation;
	    	    	if (dir == Configuration.ORIENTATION_LANDSCAPE) {
	    				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    				mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
	    	    	} else if (dir == Configuration.ORIENTATION_PORTRAIT) {
	    				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    				mPlayerView.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
	    	    	}
	    	    	break;
				}								
			}
		});
    }

    public void addForums(List<ForumDataInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            mMediaList.add(list.get(i));
        }
        notifyDataSetChanged();
    }
    
    public void addForum(ForumDataInfo data) {
        mMediaList.add(data);
        notifyDataSetChanged();    	
    }

    public void delForum(ForumDataInfo data) {
    	// Playback is stopped unconditionally: rows after the removed item shift down by one, so a
    	// kept index could point at another post.
    	stopPlay();
    	mPlayPosition = -1;
        mMediaList.remove(data);
        notifyDataSetChanged();
    }
    
    public void clear() {
        // Stops only when a row is selected, so clearing an idle list does not force the activity
        // into portrait.
        if (mPlayPosition > -1) {
            stopPlay();
        }
        mMediaList.clear();
        notifyDataSetChanged();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;

    }

    @Override
    public int getCount() {
        return mMediaList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for any out-of-range index, including -1; startPaly, doWithDequeItem and
        // setVideoLayout use that null to bail out.
        if (position < 0 || mMediaList.size() == 0|| mMediaList.size() <= position) {
            return null;
        }
        return mMediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        
        if (view == null) {
            view = mInflater.inflate(R.layout.activity_forum_official_item, null);
            viewHolder = new ViewHolder();

            viewHolder.mBodyFrame = (ViewGroup) view.findViewById(R.id.offical_forum_item_body);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The row index is stored as the tag of the share button and the body area so
        // mClickListener can tell which post was clicked; it is rewritten on every bind because
        // recycled views carry the previous row's index.
        viewHolder.mBodyFrame.findViewById(R.id.user_share).setTag(position);
        viewHolder.mBodyFrame.findViewById(R.id.user_forum_ll).setTag(position);

        viewHolder.mBodyFrame.findViewById(R.id.user_share).setOnClickListener(mClickListener);
        viewHolder.mBodyFrame.findViewById(R.id.user_forum_ll).setOnClickListener(mClickListener);

        ForumDataInfo fileInfo = (ForumDataInfo) getItem(position);

        DisplayMetrics metric = mActivity.getResources().getDisplayMetrics();
        int width  = metric.widthPixels;
        int height = metric.heightPixels;

        // The media area keeps a 16:9 ratio, using the shorter screen side minus 14 dp. Example:
        // 1080 x 1920 at density 3 gives w = 1080 - 42 = 1038 and h = 1038 * 9 / 16 = 583 px.
        int w = (int) (Math.min(width, height) - 14 * metric.density);
        int h = w * 9 /16;
        
        View v = viewHolder.mBodyFrame.findViewById(R.id.user_forum_ll);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.height = h;
        v.setLayoutParams(lp);

        // Only the selected row, and only for a video post, shows the video frame; every other row
        // shows the thumbnail. Visibility is written only when it differs.
        if (mPlayPosition > -1 && position == mPlayPosition && fileInfo.isVideo()) {
            if (viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll).getVisibility() != View.GONE) {
                viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll).setVisibility(View.GONE);
            }
            if (viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll).getVisibility() != View.VISIBLE) {
                viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll).setVisibility(View.VISIBLE);
            }
        } else {
            if (viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll).getVisibility() != View.GONE) {
                viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll).setVisibility(View.GONE);
            }
            if (viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll).getVisibility() != View.VISIBLE) {
                viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll).setVisibility(View.VISIBLE);
            }
        }

        ImageView videoPlay = (ImageView) viewHolder.mBodyFrame.findViewById(R.id.user_video_play);
        if (fileInfo.isVideo()) videoPlay.setVisibility(View.VISIBLE);
        else                    videoPlay.setVisibility(View.GONE);
        		
        ((TextView)  viewHolder.mBodyFrame.findViewById(R.id.device_media_title)).setText(fileInfo.mContent);

        boolean fromCache = false;
        RoundImageView imagePreview = (RoundImageView) viewHolder.mBodyFrame.findViewById(R.id.user_thum);
        imagePreview.setRoundMode(2);
        imagePreview.setRound(6);
        // The placeholder is set first so a recycled view does not keep the previous row's bitmap
        // while this row's thumbnail is missing from the cache.
        imagePreview.setImageResource(R.drawable.ic_forum_list_bg);
        Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(fileInfo.getThumbPath());
        if (bitmap != null) {
        	imagePreview.setImageBitmap(bitmap);
        	fromCache = true;
        }
        
        // On a cache miss the worker is started if needed, and the request goes to the head of the
        // queue so rows just bound are served before older ones; a later redraw from the handler
        // picks the bitmap up from the cache.
        if (!fromCache) {
        	if (mAdapterThread == null || !mAdapterThread.isAlive()) {
        	    startThumThread();
        	}

        	addToLoadQueue(new MediaItem(position, 1), true);
        }

        return view;
    }
    
    /**
     * Replaces the deque and resets the count on every call, dropping queued requests, but starts
     * a thread only when none is alive.
     */
    public void startThumThread() {
    	if (mMaxDeque < 2) mMaxDeque = 16;

        mDeque        = new Deque<MediaItem>(mMaxDeque);
        mRunningCount = 0;

    	if (mAdapterThread == null || !mAdapterThread.isAlive()) {
    		mAdapterThread = new MediaAdapterThread();
        	mAdapterThread.start();
    	}    	
    }
    
    /**
     * Wakes the worker so it exits, and drops the reference so the next cache miss in getView
     * starts a new thread.
     */
    public void stopThumThread() {
    	if (mAdapterThread != null) {
    		mAdapterThread.stopThread();
    		mAdapterThread = null;
    	}    	
    }
    
    /**
     * Head inserts bound the queue: when the count reaches mMaxDeque the tail item is dropped, so
     * with the default of 10 the tenth pending request evicts the oldest. Tail inserts are not
     * bounded. notify wakes the worker if it is waiting.
     */
    protected void addToLoadQueue(MediaItem mediaItem, boolean bFirst) {
        if (mMaxDeque == -1) return;

        synchronized (mDeque) {
            if (bFirst) {
                mDeque.addFirst(mediaItem);
                mRunningCount++;

                if (mRunningCount >= mMaxDeque) {
                    mDeque.pollLast();
                    mRunningCount--;
                }
            } else {
                mDeque.addLast(mediaItem);
                mRunningCount++;
            }

            mDeque.notify();
        }
    }
    
    /**
     * Runs on the worker thread. Without a local thumbnail file it downloads from the thumb URL,
     * saves the file and caches the bitmap; with the file it calls createPictureThumbnail with 960
     * x 540 and caches the result. Returns true only when a bitmap was cached, which triggers a
     * redraw; a position no longer in the list returns false.
     */
    private boolean doWithDequeItem(MediaItem mediaItem) {
        ForumDataInfo dataInfo = (ForumDataInfo) getItem(mediaItem.position);
	    if (dataInfo == null) return false;

        if (!dataInfo.isExistThumb()) {
			Bitmap bitmap = HttpUtils.getBitmap(dataInfo.getThumbUrl());
			if (bitmap != null) {
				String fileName = dataInfo.getThumbUrl();
				// The PNG flag is taken from the last path segment of the URL, matched
				// case-insensitively anywhere in that segment, so "a.png" and "b.PNG?x" both give
				// true.
				fileName = fileName.substring(fileName.lastIndexOf("/")+1);
				boolean bPng = fileName.toUpperCase().contains("PNG"); 
				BitmapUtils.saveBitmap(dataInfo.getThumbPath(), bitmap, bPng);
				
				ImageMemoryCache.get().addBitmapToMemory(dataInfo.getThumbPath(), bitmap);
				
				return true;
			}
    	} else {
	    	Bitmap bitmap = BitmapUtils.createPictureThumbnail(dataInfo.getThumbPath(), 960, 540);
			if (bitmap != null) {
				ImageMemoryCache.get().addBitmapToMemory(dataInfo.getThumbPath(), bitmap);

				return true;
			}
        }

        return false;
    }

    /**
     * Without a network connection it shows a toast and returns. Out-of-range indexes are clamped:
     * with 5 items, 7 becomes 4 and -3 becomes 0, while -1 stays -1 and then fails the getItem
     * check. Non-video posts are ignored.
     */
    public void startPaly(final AbsListView view, int playItem) {
    	if (!WiFiManager.isNetworkAvailable(mActivity)) {
    		Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
    		return;
    	}

    	int nCount = getCount();
    	if (nCount > 0) {
    		if (playItem < -1) {
    			playItem = 0;
    		} else if (playItem > nCount-1) {
    			playItem = nCount-1;
    		}
    	} else {
    		playItem = -1;
    	}

        ForumDataInfo dataInfo = (ForumDataInfo)getItem(playItem);
        if (dataInfo == null) return;
        if (!dataInfo.isVideo()) return;

        // mPlayPosition must be updated before setVideoLayout, which finds the target row by it;
        // the previous row is then rebound so it returns to its thumbnail, and the new row is
        // rebound to show the video frame.
        int lastPlayItem = mPlayPosition;
        if (lastPlayItem != playItem) {
            mPlayPosition = playItem;
            setVideoLayout(view, true);
            updateItemView(view, lastPlayItem);
        }
        updateItemView(view, mPlayPosition);

        // .mov posts and posts with data type 1 go through downplayopen with the app's video cache
        // path; the rest are opened with an option string carrying the hardware-acceleration
        // preference.
        if (dataInfo.isVideoMov() || dataInfo.mVideoDataType == 1) {
            mPlayerView.downplayopen(dataInfo.getDataUrl(), MainUtils.getCacheVideoPath(mActivity), true);
        } else {
            mPlayerView.open(dataInfo.getDataUrl(), "video_hwaccel="+AppPreference.get().getHwaccel()+";open_datamode=1");
        }

        notifyDataSetChanged();
    }

    public void startPlay() {
    	mPlayerView.play();
    }

    public void pausePlay() {
    	mPlayerView.pause();
    }

    public int getPlayPosition()  {
        return mPlayPosition;
    }
    
    /**
     * Pauses without closing the player, but clears the selection so every row shows its
     * thumbnail.
     */
    public void pauseHide() {
    	pausePlay();
    	mPlayPosition = -1;
    	notifyDataSetChanged();
    }

    /**
     * Unlike pauseHide, closes the player and forces portrait, undoing a landscape switch made
     * from the control bar.
     */
    public void stopPlay() {
        mPlayerView.close();
        mPlayPosition = -1;
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
        notifyDataSetChanged();  
    }

    /**
     * Both report false while no row is selected; isPause is true whenever a row is selected and
     * the player is not playing.
     */
    public boolean isPlay() {
        if (mPlayPosition == -1) return false;

        return mPlayerView.isPlay();
    }

    public boolean isPause() {
        if (mPlayPosition == -1) return false;

        return !mPlayerView.isPlay();
    }
    
    /**
     * Rebinds one row in place by passing its existing child view to getView. The child index is
     * position minus the first visible position, e.g. position 12 with 10 first visible is child
     * 2; rows off screen have no child and are skipped.
     */
    public void updateItemView(View view, int position)  {
    	if (position < 0) return;
    	
    	if (view instanceof AbsListView) {
    		AbsListView listView = (AbsListView)view;
			View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
			if (v == null) return;
			
			getView(position, v, listView);
    	}    	
    }
    
    public void setVideoLayout(View view, boolean bNoAutoPlay) {
        ViewParent viewParent;
        // Playback is paused before the player is detached; bPlay remembers whether to resume.
        boolean bPlay =  mPlayerView.isPlay();
        if (bPlay) {
        	pausePlay();
        }

    	// removeAllViews clears every child of the old parent, not just the player.
    	viewParent = mPlayerView.getParent();
    	if (viewParent != null) {
    		if (viewParent instanceof ViewGroup) {
    			((ViewGroup) viewParent).removeAllViews();
    		}
    	}
   	
        try {
			Thread.sleep(16); 
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
		if (view instanceof AbsListView) {
			AbsListView listView = (AbsListView)view;
    		// For a list, the player fills the user_video_ll container of the row at
    		// mPlayPosition; the method returns early, leaving the player detached, when that row
    		// is off screen or has no holder.
    		View v = listView.getChildAt(mPlayPosition - listView.getFirstVisiblePosition());
    		if (v == null) return;

    		Object object = v.getTag();
    		if (object == null) return;
			    		
    		ViewHolder viewHolder = (ViewHolder)object;
    		ForumDataInfo dataInfo = (ForumDataInfo)getItem(mPlayPosition);
    		if (dataInfo == null) return;
    	
	    	ViewGroup recContain = (ViewGroup) viewHolder.mBodyFrame.findViewById(R.id.user_video_ll);
	    	recContain.removeAllViews();
	    	recContain.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    	
	    	mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
		} else if (view instanceof ViewGroup) {
			ViewGroup recContain = (ViewGroup)view;
			
			recContain.removeAllViews();
	    	recContain.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));			
		}
    	
		// Resumes only if it was playing before, is not playing now and bNoAutoPlay is false.
		if (!mPlayerView.isPlay() && bPlay && !bNoAutoPlay) startPlay();
    }

	private class MediaItem {
        int position;
        int type;

        MediaItem(int position, int type) {
            this.position = position;
            this.type     = type;
        }
    }

    private final class MediaAdapterThread extends Thread {
        private boolean mbExit    = false;
        private boolean mbRunning = false;

        public MediaAdapterThread() {
            super("MediaAdapterThread");

            mbRunning = false;
        }

        @Override
        public void run() {
        	Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // Items are polled and waited for under the lock that addToLoadQueue notifies
                // under. stopThread sets the flag and notifies under the lock, so a thread blocked
                // in wait() wakes and exits.
                while (!mbExit) {
                    mbRunning = true;

                    // wait until an item is queued or the thread is asked to exit
                    MediaItem data;
                    synchronized (mDeque) {
                        for (;;) {
                            data = mDeque.pollFirst();
                            if (data != null || mbExit) break;

                            mDeque.wait();
                        }
                    }
                    // A null item means exit was requested while the queue was empty.
                    if (data == null) break;

                    try {
                        // A failure on one item is printed and skipped so the worker keeps going;
                        // only successes trigger a redraw.
                        if (doWithDequeItem(data)) {
                            mHandler.sendEmptyMessage(UPDATE_ITEM);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mRunningCount--;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mbRunning = false;
        }

        public void stopThread() {
        	synchronized (mDeque) {
        		mbExit = true;
        		mDeque.notify();
        	}
        }

        public boolean isRunning() {
        	return mbRunning;
        }
    }

    /**
     * UPDATE_ITEM redraws the whole list rather than a single row.
     */
    public static class MediaAdapterHandler extends Handler {
    	protected BaseAdapter mAdapterBase;

    	MediaAdapterHandler(BaseAdapter adapterBase) {
    		mAdapterBase = adapterBase;
        }

    	@Override
    	public void handleMessage(Message message) {
            switch (message.what) {
            case UPDATE_ITEM:
            	mAdapterBase.notifyDataSetChanged();
                break;
            }
    	}
    }
    
    private class ViewHolder {
    	ViewGroup       mBodyFrame;
    }
    
    private static final int UPDATE_ITEM = 1;
}
