/*
 * Backs a list of forum posts in which each row shows a thumbnail, except the row at
 * mPlayPosition, which hosts one shared VideoPlayerView. Thumbnails missing from the memory cache
 * are pushed onto a bounded deque. A background thread takes them off it, downloads or decodes the
 * image, caches it, and posts UPDATE_ITEM to a Handler that refreshes the list. The public
 * mutators find posts by post id or user id, edit fields in place and call notifyDataSetChanged,
 * and some removals stop playback first. startPaly should run while the list is on screen, because
 * setVideoLayout finds the target row among the visible children.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudDataListAdapter extends BaseAdapter {

	private List<ForumDataInfo> mMediaList = new ArrayList<>();
	private LayoutInflater mInflater;
	private View.OnClickListener mClickListener = null;
	private Activity mActivity;
	
	/**
	 * Index of the row hosting the player, or -1 when none; getView, isPlay and isPause all treat
	 * -1 as no video.
	 */
	public int mPlayPosition = -1;
	
	/**
	 * One player instance reused by every row; setVideoLayout moves it into the playing row's
	 * container.
	 */
	public VideoPlayerView mPlayerView;

	
	/**Thumbnail loading thread*/
	private MediaAdapterThread mAdapterThread = null;
	/**
	 * Pending image requests, created once in startThumThread; it is also the monitor for
	 * wait/notify between addToLoadQueue and the loader thread.
	 */
	private Deque<MediaItem> mDeque;
	/**
	 * Queued items plus the one being loaded, since the loader decrements only after processing;
	 * used to cap high-priority inserts.
	 */
	private int mRunningCount;
	/**
	 * Queue cap; startThumThread replaces any value below 2 with 16, and a value of -1 makes
	 * addToLoadQueue ignore requests.
	 */
	private int mMaxDeque = 10;
	private static final int UPDATE_ITEM = 1;
	
	/**
	 * Created with the looper of the thread that builds the adapter, so the loader's UPDATE_ITEM
	 * messages refresh the list on that thread.
	 */
	private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);

	

	
	public CloudDataListAdapter(Activity activity) {
		super();
		this.mActivity = activity;
		
		mInflater = LayoutInflater.from(mActivity);

		
		// The player is configured here once and then kept for the adapter's lifetime.
		mPlayerView = new VideoPlayerView(mActivity);
		mPlayerView.initVideoView(true);
		mPlayerView.initCtrlView(true, true, true, true);
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
			
			@Override
			public void onStatus(int type, long arg1) {
				switch (type) {
				// Status 10001 closes the player, clears the playing row and forces portrait; the
				// refresh lets getView put the row's thumbnail back.
				case 10001:
					mPlayerView.close();
					mPlayPosition = -1;
					notifyDataSetChanged();
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 10002:
					// Status 10002 does the same teardown unless the player reports replay, in
					// which case it is left running.
					if (!mPlayerView.isRePlay()) {
						mPlayerView.close();
						mPlayPosition = -1;
						notifyDataSetChanged();
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					break;

				default:
					break;
				}
			}
		});
		
		mPlayerView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		
		mPlayerView.setOnCtrlListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.video_play:
					// isPause is false when no row plays, so with mPlayPosition at -1 this branch
					// calls pausePlay.
					if (isPause()) {
						startPlay();
					} else {
						pausePlay();
					}
					break;
				case R.id.video_maxplay:
					// Flips the requested orientation from the current one and tells the player;
					// an orientation that is neither landscape nor portrait changes nothing.
					int screenorientation = mActivity.getResources().getConfiguration().orientation;
					if (screenorientation == Configuration.ORIENTATION_LANDSCAPE) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}else if (screenorientation == Configuration.ORIENTATION_PORTRAIT) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					break;
				case R.id.video_maxcanale:
					// This control always returns to portrait.
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				default:
					break;
				}
			}
		});		
	}

	public void addForums(List<ForumDataInfo> list){
		// Appends in list order and refreshes once at the end.
		for (int i = 0; i < list.size(); i++) {
			mMediaList.add(list.get(i));
		}
		notifyDataSetChanged();
	}
	
	public void addForum(ForumDataInfo forum){
		mMediaList.add(forum);
		notifyDataSetChanged();
	}

	public void delForum(ForumDataInfo forum){
		// Playback always stops, since removing any row can shift row indices; remove drops the
		// first equal element, and a post not in the list only triggers a refresh.
		stopPlay();
		mPlayPosition = -1;
		mMediaList.remove(forum);
		notifyDataSetChanged();
	}

	public void clear(){
		if (mPlayPosition > -1) {
			stopPlay();
		}
		mMediaList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Matches on user id, so every post by that user changes; values other than 1 to 3 leave
	 * mFollow unchanged.
	 */
	public void updateFollow(String syncid, int isFollow){
		if (TextUtils.isEmpty(syncid)) {
			return;
		}
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo item =  mMediaList.get(i);
			if (item != null && syncid.equals(item.mUserID)) {
				if (isFollow == 1) {
					//关注
					item.mFollow = 1;
				}else if (isFollow == 2) {
					//被关注
					item.mFollow = 2;
				}else if (isFollow == 3) {
					//取消关注
					item.mFollow = 0;
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Toggles the like state of each post with this id; a post whose is_like is anything but
	 * "true" becomes liked. Example: "true" with 0 likes becomes "false", and the count is clamped
	 * back to 0.
	 */
	public void chengeLike(String syncid){
		if (TextUtils.isEmpty(syncid)) {
			return;
		}
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo item = mMediaList.get(i);
			if (item != null && syncid.equals(item.mID)) {
				if ("true".equals(item.is_like)) {
					item.is_like = "false";
					item.mLikeNum--;
					if (item.mLikeNum < 0) {
						item.mLikeNum = 0;
					}
				}else {
					item.is_like = "true";
					item.mLikeNum++;
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Sets rather than toggles: 1 likes, 2 unlikes with a floor of 0, and other values change
	 * nothing. Repeating 1 keeps raising the count because is_like is not checked first.
	 */
	public void updateLike(String syncid, int isLike){
		int i = 0;
		if (TextUtils.isEmpty(syncid)) {
			return;
		}
		while (i < mMediaList.size()) {
			ForumDataInfo item = mMediaList.get(i);
			if (item != null && syncid.equals(item.mID)) {
				try {
					if (isLike == 1) {
						item.is_like = "true";
						item.mLikeNum++;
					}else if (isLike == 2) {
						item.is_like = "false";
						item.mLikeNum--;
						if (item.mLikeNum < 0) {
							item.mLikeNum = 0;
						}
					}
				} catch (Exception e) {
				}			
			}
			i++;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first post with this id.
	 */
	public void deleteForum(String syncid){
		if (TextUtils.isEmpty(syncid)) {
			return;
		}
		
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo item =  mMediaList.get(i);
			if (item != null && syncid.equals(item.mID)) {
				// Removing this row or one above the playing row would shift mPlayPosition
				if (i <= mPlayPosition) {
					stopPlay();
				}
				mMediaList.remove(item);
				break;
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Sets the first matching post to "publish" or "private".
	 */
	public void updatePrivteOpen(String syncid, boolean isopen){
		if (TextUtils.isEmpty(syncid)) {
			return;
		}
		
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo item =  mMediaList.get(i);
			if (item != null && syncid.equals(item.mID)) {
				if (isopen) {
					item.mPostStatus = "publish";
				}else {
					item.mPostStatus = "private";
				}
				break;
			}
		}
		
		notifyDataSetChanged();
	}

	public void setOnClickListener(View.OnClickListener l){
		// One listener serves four controls in every row and reads the row index from the clicked
		// view's tag.
		mClickListener = l;
	}
	
	
	@Override
	public int getCount() {
		return mMediaList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null, which lets doWithDequeItem skip positions that no
		// longer exist.
		if (position < 0 || mMediaList.size() == 0 || mMediaList.size() <= position) {
			return null;
		}
		return mMediaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;
		
		// New rows get their two frames cached in a ViewHolder tag; setVideoLayout later reads
		// that tag to find the player container.
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.app_cloud_datalist_item, null);
			viewholder.mExtendFrame = (ViewGroup) convertView.findViewById(R.id.community_forum_datalist_extends);
			viewholder.mBodyFrame = (ViewGroup) convertView.findViewById(R.id.community_forum_datalist_body);
			convertView.setTag(viewholder);
		}else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		
		ForumDataInfo dataInfo = (ForumDataInfo) getItem(position);
		
		viewholder.mExtendFrame.setVisibility(View.GONE);
		viewholder.mBodyFrame.setVisibility(View.VISIBLE);
		
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		// The media area is 9/16 of the shorter screen side, e.g. 1080x1920 gives 1080*9/16 = 607
		// pixels in integer division.
		int height = (Math.min(metrics.heightPixels, metrics.widthPixels) * 9 / 16);
		View videoview = viewholder.mBodyFrame.findViewById(R.id.user_forum_ll);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoview.getLayoutParams();
		layoutParams.height = height;
		videoview.setLayoutParams(layoutParams);
		
		// Tags are reset on every bind because a recycled row still carries its previous position.
		viewholder.mBodyFrame.findViewById(R.id.user_opt).setTag(Integer.valueOf(position));
		viewholder.mBodyFrame.findViewById(R.id.user_fabu).setTag(Integer.valueOf(position));
		viewholder.mBodyFrame.findViewById(R.id.user_del).setTag(Integer.valueOf(position));
		viewholder.mBodyFrame.findViewById(R.id.user_forum_ll).setTag(Integer.valueOf(position));
		
		viewholder.mBodyFrame.findViewById(R.id.user_opt).setOnClickListener(mClickListener);
		viewholder.mBodyFrame.findViewById(R.id.user_fabu).setOnClickListener(mClickListener);
		viewholder.mBodyFrame.findViewById(R.id.user_del).setOnClickListener(mClickListener);
		viewholder.mBodyFrame.findViewById(R.id.user_forum_ll).setOnClickListener(mClickListener);
		
		// Only the playing row, and only when its post is a video, shows the video frame; every
		// other row takes the thumbnail branch.
		if (mPlayPosition > -1 && position == mPlayPosition && dataInfo.isVideo()) {
			if (viewholder.mBodyFrame.findViewById(R.id.user_thumb_ll).getVisibility() != View.GONE) {
				viewholder.mBodyFrame.findViewById(R.id.user_thumb_ll).setVisibility(View.GONE);
			}
			if (viewholder.mBodyFrame.findViewById(R.id.user_video_frame_ll).getVisibility() != View.VISIBLE) {
				viewholder.mBodyFrame.findViewById(R.id.user_video_frame_ll).setVisibility(View.VISIBLE);
			}
		}else {
			
			if (viewholder.mBodyFrame.findViewById(R.id.user_video_frame_ll).getVisibility() != View.GONE) {
				viewholder.mBodyFrame.findViewById(R.id.user_video_frame_ll).setVisibility(View.GONE);
			}
			
			if (viewholder.mBodyFrame.findViewById(R.id.user_thumb_ll).getVisibility() != View.VISIBLE) {
				viewholder.mBodyFrame.findViewById(R.id.user_thumb_ll).setVisibility(View.VISIBLE);
			}
			
			ImageView playIcon = (ImageView) viewholder.mBodyFrame.findViewById(R.id.user_video_play);
			if (dataInfo.isVideo()) {
				playIcon.setVisibility(View.VISIBLE);
			} else {
				playIcon.setVisibility(View.GONE);
			}
			
			ImageView thumImageView = (ImageView) viewholder.mBodyFrame.findViewById(R.id.user_thum);
			// The placeholder is set first so a recycled row does not show the previous post's
			// image while loading.
			thumImageView.setImageResource(R.drawable.ic_forum_list_bg);
			
			//Load thumbnail from memory cache, otherwise queue it for the loader thread
			Bitmap memoryBitmap = ImageMemoryCache.get().getBitmapFromMemory(dataInfo.getThumbPath());
			if (memoryBitmap != null) {
				thumImageView.setImageBitmap(memoryBitmap);
			}else {
				// Restarts the loader if it has ended, e.g. after stopThumThread; this also makes
				// sure mDeque exists before addToLoadQueue locks on it.
				if (mAdapterThread == null || !mAdapterThread.isAlive()) {
					startThumThread();
				}
				// Type 1 requests the thumbnail; high priority puts it at the front, so the rows
				// bound most recently load first.
				addToLoadQueue(new MediaItem(position, 1), true);
			}
		}
		
		return convertView;
	}
	
	private class ViewHolder{
		ViewGroup mExtendFrame;
		ViewGroup mBodyFrame;
	}
	

	public void startThumThread() {	
		// A cap below 2 is replaced with 16, which also clears the -1 value that blocks queuing.
		if (mMaxDeque < 2) {
			mMaxDeque = 16;
		}
		
		// The deque is made once and kept, so items queued before a restart are still loaded.
		if (mDeque == null) {
			mDeque = new Deque<>(mMaxDeque);
			mRunningCount = 0;
		}

		if (mAdapterThread == null || !mAdapterThread.isAlive()) {
			mAdapterThread = new MediaAdapterThread();
			mAdapterThread.start();
		}
		

	}
	
	public void stopThumThread() {
		// Clearing the reference lets the next getView start a fresh thread; stopThread only
		// signals and does not wait for the thread to end.
		if (mAdapterThread != null){
			mAdapterThread.stopThread();
			mAdapterThread = null;
		}
	}

	protected void addToLoadQueue(MediaItem item, boolean bHighPriority) {
		if (mMaxDeque == -1) {
			return;
		}
		// Requires startThumThread to have created mDeque.
		synchronized (mDeque) {
			if (bHighPriority) {
				mDeque.addFirst(item);
				mRunningCount++;

				// At the cap the last entry is dropped: with a cap of 10 and a count of 9, adding
				// makes 10, so pollLast brings it back to 9.
				if (mRunningCount >= mMaxDeque) {
					mDeque.pollLast();
					mRunningCount--;
				}
			} else {
				mDeque.addLast(item);
				mRunningCount++;
			}
			// Wakes the loader if it is blocked in wait on an empty deque.
			mDeque.notify();
		}
	}

	/**
	 * Holds the adapter only as a BaseAdapter and reacts only to UPDATE_ITEM by refreshing it;
	 * other codes are ignored.
	 */
	public static class MediaAdapterHandler extends Handler {
		
		protected BaseAdapter mAdapterBase;
		
		MediaAdapterHandler(BaseAdapter adapterBase) {
			mAdapterBase = adapterBase;
		}

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case UPDATE_ITEM:
				mAdapterBase.notifyDataSetChanged();
				break;
			default:
				break;
			}
			
		}
	}

	
	/**
	 * Returns true only when a bitmap was added to the memory cache, so a refresh is posted only
	 * then. When no local file exists it downloads and saves the image; otherwise it decodes the
	 * file. Type 1 is the post thumbnail and type 2 the user image; a failed load returns false
	 * and is not queued again.
	 */
	private boolean doWithDequeItem(MediaItem items) {

		ForumDataInfo item = (ForumDataInfo) getItem(items.position);
		if (item == null) {
			return false;
		}
		
		if (items.type == 1) {
			if (!item.isExistThumb()) {
				Bitmap thumbBitmap = HttpUtils.getBitmap(item.getThumbUrl());
				if (thumbBitmap != null) {
					// The format comes from the last path segment: ".../b.png" gives "B.PNG",
					// which contains "PNG", so the file is saved as PNG.
					String bitmapExt = item.getThumbUrl().substring(item.getThumbUrl().lastIndexOf("/") + 1);
					boolean bPNG = (bitmapExt.toUpperCase().contains("PNG")) ? true : false;
					BitmapUtils.saveBitmap(item.getThumbPath(), thumbBitmap, bPNG);
					ImageMemoryCache.get().addBitmapToMemory(item.getThumbPath(), thumbBitmap);
					return true;
				}
			}else {
				// Local thumbnails are decoded at 960 by 960*9/16 = 540, matching the row's 16:9
				// area.
				Bitmap videoBitmap = BitmapUtils.createPictureThumbnail(item.getThumbPath(), 960, (960*9/16));
				if (videoBitmap != null) {
					ImageMemoryCache.get().addBitmapToMemory(item.getThumbPath(), videoBitmap);
					return true;
				}
			}
		}else if (items.type == 2) {
			if (!item.isExistUserImage()) {
				Bitmap thumbBitmap = HttpUtils.getBitmap(item.getUserImageUrl());
				if (thumbBitmap != null) {
					String bitmapExt = item.getUserImageUrl().substring(item.getUserImageUrl().lastIndexOf("/") + 1);
					boolean bPNG = (bitmapExt.toUpperCase().contains("PNG")) ? true : false;
					BitmapUtils.saveBitmap(item.getUserImagePath(), thumbBitmap, bPNG);
					ImageMemoryCache.get().addBitmapToMemory(item.getUserImagePath(), thumbBitmap);
					return true;
				}
			}else {
				// User images are decoded at 128 by 128.
				Bitmap thumbBitmap = BitmapUtils.createPictureThumbnail(item.getUserImagePath(), 128, 128);
				if (thumbBitmap != null) {
					ImageMemoryCache.get().addBitmapToMemory(item.getUserImagePath(), thumbBitmap);
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * 播放指定位置的视频
	 * @param view
	 * @param position
	 */
	public void startPaly(AbsListView view, int position) {
		// Without a network it shows a toast and returns with the play state unchanged.
		if (!WiFiManager.isNetworkAvailable(mActivity)) {
			Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// With a non-empty list, positions below -1 become 0 and positions past the end become
		// count-1, e.g. count 5 and position 9 give 4. A position of -1, or an empty list, leads
		// to a null item and a return.
		int initposition = -1;
		int count = getCount();
		if (count > 0) {
			if (position < initposition) {
				position = 0;
			} else if (position > (count - 1)) {
				position = (count - 1);
			}
		} else {
			position = initposition;
		}
		
		ForumDataInfo item = (ForumDataInfo) getItem(position);
		if (item == null) {
			return;
		}
		
		if (!item.isVideo()) {
			return;
		}
		
		// The player is moved only when the row changes; the same row reopens in place.
		if (mPlayPosition != position) {
			mPlayPosition = position;
			setVideoLayout(view, true);
		}
		
		// MOV files, and items with mVideoDataType 1, go through downplayopen with the cache path;
		// others are opened with an option string carrying the hardware acceleration preference.
		if (item.isVideoMov() || item.mVideoDataType == 1){
			mPlayerView.downplayopen(item.getDataUrl(), MainUtils.getCacheVideoPath(mActivity), true);
		}else{
			mPlayerView.open(item.getDataUrl(), "video_hwaccel="+AppPreference.get().getHwaccel()+";open_datamode=1");
		}
	}
	
	public void startPlay(){
		mPlayerView.play();
	}
	
	public void pausePlay(){
		mPlayerView.pause();
	}
	
	public int getPlayPosition() {
		return mPlayPosition;
	}
	
	public void pauseHide(){
		// The player is paused but stays attached; clearing mPlayPosition makes getView show the
		// thumbnail again.
		pausePlay();
		mPlayPosition = -1;
		notifyDataSetChanged();	
	}
	
	public void stopPlay(){
		// Tears down fully: closes the player, clears the row, forces portrait and refreshes the
		// rows.
		mPlayerView.close();
		mPlayPosition = -1;
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		notifyDataSetChanged();
	}
	
	public boolean isPlay(){
		// With no playing row both isPlay and isPause return false, whatever the player reports.
		if (mPlayPosition == -1) {
			return false;
		}
		return mPlayerView.isPlay();
	}
	
	public boolean isPause(){
		if (mPlayPosition == -1) {
			return false;
		}
		return !mPlayerView.isPlay();
	}

	/**
	 * 设置视频播放界面
	 * @param view			显示视频播放界面的View对象
	 * @param isplayvideo	true:不恢复播放	false:若之前在播放则恢复播放
	 */	
	public void setVideoLayout(View view, boolean isplayvideo) {
		// Remembers whether the player was playing, then pauses it so it can be moved.
		boolean isplay = false;
		if (mPlayerView.isPlay()) {
			pausePlay();
			isplay = true;
		}
		ViewParent parent = mPlayerView.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup videoLayout = (ViewGroup) parent;
			// Clears every child of the player's current container, not just the player.
			videoLayout.removeAllViews();
		}
		
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (view instanceof AbsListView) {
			AbsListView absview = (AbsListView) view;
			// The child index is the adapter position minus the first visible one: row 7 with row
			// 5 first visible is child 2. An off-screen row gives null and the player stays
			// detached.
			View playView = absview.getChildAt(mPlayPosition - absview.getFirstVisiblePosition());
			if (playView == null) {
				return;
			}
			Object object = playView.getTag();
			if (object == null) {
				return;
			}
			
			// Assumes the row came from getView, which sets a ViewHolder tag.
			ViewHolder viewholder = (ViewHolder) object;
			ForumDataInfo item = (ForumDataInfo) getItem(mPlayPosition);
			if (item == null) {
				return;
			}
			ViewGroup videoLayout = (ViewGroup) viewholder.mBodyFrame.findViewById(R.id.user_video_ll);
			videoLayout.removeAllViews();
			videoLayout.addView(mPlayerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			notifyDataSetChanged();
		}else if (view instanceof ViewGroup) {
			// A plain container gets the player directly, without a list refresh.
			ViewGroup videoLayout = (ViewGroup) view;
			videoLayout.removeAllViews();
			videoLayout.addView(mPlayerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		// Resumes only if it was playing on entry and isplayvideo is false; startPaly passes true,
		// so it opens the new video instead.
		if (!mPlayerView.isPlay() && isplay && !isplayvideo) {
			startPlay();
		}
	}
	

	
	public void updateViewPost(final String postid){	
		// Reports a view of the post on the shared pool, off the calling thread; the response is
		// not read.
		final Runnable runnable = new Runnable() {	
			@Override
			public void run() {
				Map<String, String> params = new HashMap<>();
				params.put("post_id", postid);
				HttpUtils.submitText("https://api.app-service.example/?s=Ucam.post.views", params);
			}
		};
			
		HttpUtils.sThreadPool.execute(runnable);
	}
	
	
	/**
	 * The position is looked up again when the loader handles the item, so it refers to whichever
	 * post is at that index then.
	 */
	private class MediaItem{
		int position;
		int type;	//1 video thumb; 2 userimage 
		
		MediaItem(int position, int type) {
			this.position = position;
			this.type = type;
		}
	}
	
	private final class MediaAdapterThread extends Thread {
		private volatile boolean mbExit = false;
		private boolean mbRunning = false;
		
		public MediaAdapterThread() {
			super("MediaAdapterThread");
			mbRunning = false;
		}

		public void run() {	
			// Runs at background priority so image loading does not compete with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			try {
				while (!mbExit) {
					mbRunning = true;

					MediaItem item;
					
					// Polls and waits under the lock that addToLoadQueue notifies under, so an item
					// added between the poll and the wait still wakes this loop.
					synchronized (mDeque) {
						while (true) {
							item = mDeque.pollFirst();
							if (item != null) {
								break;
							}
							if (mbExit) {
								break;
							}
							mDeque.wait();
						}
					}
					// Null here means the exit flag was set while waiting.
					if (item == null) break;
					
		
					try {
						// Exceptions from one load are swallowed, so the loop goes on to the next
						// item.
						boolean Succ = doWithDequeItem(item);				
						if(Succ){
							mHandler.sendEmptyMessage(UPDATE_ITEM);
						}
					} catch (Exception e) {
					}

					// Decremented only after the item is handled, so the count includes the item
					// in progress.
					mRunningCount--;
				}
			} catch (Exception e) {
			}
			// An interrupted wait ends the loop, and the next getView starts a new loader. An item
			// that fails is skipped.
			mbRunning = false;
		}
		
		/**
		 * Sets the flag and wakes a thread blocked in wait, so it ends.
		 */
		public void stopThread() {
			synchronized (mDeque) {
				mbExit = true;
				mDeque.notify();
			}
		}
		
		/**
		 * True from the first loop pass until run returns.
		 */
		public boolean isRunning(){
			return mbRunning;
		}
	}
}
