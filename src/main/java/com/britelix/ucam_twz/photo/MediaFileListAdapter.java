/*
 * Backs a list of captured pictures and videos. Each row shows a thumbnail card with size, date,
 * share and edit tools, except the row at mPlayPosition, which hosts the single shared
 * VideoPlayerView. When getView misses a thumbnail, it queues the row index in a bounded deque. A
 * background thread takes indexes from the front, builds or reuses a bitmap into ImageMemoryCache
 * and posts UPDATE_ITEM, so the handler redraws the list and getView then finds the bitmap in
 * memory. Edit mode shows check marks instead of tools, with the check state kept on each
 * MediaFileInfo; player callbacks and stopPlay reset mPlayPosition to -1 and request portrait.
 */
package com.britelix.ucam_twz.photo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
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
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.video.MediaMetadataRetriever;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFileListAdapter extends BaseAdapter {

	/**
	 * Indexes queued but not yet handled: addToLoadQueue raises it, the worker lowers it after
	 * each item, and it is compared with mMaxDeque to bound the queue.
	 */
	private int mRunningCount;
	private boolean mbEdit;

	private List<MediaFileInfo> mMediaList = new ArrayList<MediaFileInfo>();
	public VideoPlayerView mPlayerView;
	/**
	 * Row index that hosts the player, or -1 when no row plays; getView switches that row to the
	 * video frame.
	 */
	public int mPlayPosition = -1;

	private TabPhotoFrame mParent;
	private Deque<Integer> mDeque;
	private LayoutInflater mInflater;
	/**
	 * Queue capacity; -1 makes addToLoadQueue ignore requests, and startThumThread raises any
	 * value below 2 to 16.
	 */
	private int mMaxDeque = 10;
	private MediaAdapterThread mAdapterThread = null;

	private final static int UPDATE_ITEM = 0x0001;
	/**
	 * Created on the thread that builds the adapter, so UPDATE_ITEM posted by the worker runs
	 * notifyDataSetChanged on that thread's looper.
	 */
	private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);

	/**
	 * One retriever reused by every createVideoThumbnail call.
	 */
	private MediaMetadataRetriever mMetadataRetriever = new MediaMetadataRetriever();

	/**
	 * Builds the shared player once; its listeners turn playback status and control clicks into
	 * list redraws and orientation changes.
	 */
	MediaFileListAdapter(TabPhotoFrame parent) {
		mParent = parent;
		mInflater = LayoutInflater.from(mParent.getActivity());
		mbEdit = false;

		mPlayerView = new VideoPlayerView(mParent.getActivity());
		mPlayerView.initVideoView(true);
		mPlayerView.initCtrlView(true, true, true, true);
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {

			@Override
			public void onStatus(int what, long arg1) {

				// Status 10001 always closes the player, while 10002 closes it only when replay is
				// off, so a player set to replay by startPaly stays open.
				switch (what) {
				case 10001: {
					mPlayerView.close();
					mPlayPosition = -1;
					notifyDataSetChanged();

					mParent.getActivity().setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView
							.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
				}
					break;
				case 10002: {
					if (!mPlayerView.isRePlay()) {
						mPlayerView.close();
						mPlayPosition = -1;
						notifyDataSetChanged();

						mParent.getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView
								.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					}
				}
					break;
				default:
					break;
				}
			}
		});

		mPlayerView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		mPlayerView.setOnCtrlListener(new View.OnClickListener() {
			public void onClick(View v) {

				switch (v.getId()) {
				// video_maxcanale always returns to portrait, while video_maxplay toggles between
				// portrait and landscape based on the current configuration.
				case R.id.video_maxcanale: {
					mParent.getActivity().setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView
							.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
				}
					break;
				case R.id.video_maxplay: {
					int ori = mParent.getActivity().getResources()
							.getConfiguration().orientation;
					if (ori == Configuration.ORIENTATION_LANDSCAPE) {
						mParent.getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView
								.updateOrientation(Configuration.ORIENTATION_PORTRAIT);

					} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
						mParent.getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						mPlayerView
								.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
					}
				}
					break;
				case R.id.video_play: {
					if (mPlayerView.isPlay()) {
						mPlayerView.pause();
					} else {
						mPlayerView.play();
					}
				}
					break;
				default:
					break;
				}
			}
		});
	}

	public void addMedia(MediaFileInfo data) {
		mMediaList.add(data);
		notifyDataSetChanged();
	}

	public void delMedia(MediaFileInfo media) {
		// Playback stops before removal because later rows shift down, and mPlayPosition would
		// otherwise point at a different item.
		this.stopPlay();
		mPlayPosition = -1;

		mMediaList.remove(media);
		notifyDataSetChanged();
	}

	public void clear() {
		mMediaList.clear();
		setEdit(false);
		notifyDataSetChanged();
	}

	/**
	 * Leaving edit mode clears every check, so the next edit session starts with nothing selected.
	 */
	public void setEdit(boolean edit) {
		mbEdit = edit;
		if (mbEdit == false) {
			for (int i = 0; i < mMediaList.size(); i++) {
				mMediaList.get(i).setCheck(false);
			}
		}

		notifyDataSetChanged();
	}

	public boolean isEdit() {
		return mbEdit;
	}

	/**
	 * Toggles the selection: if every item is checked it unchecks all, otherwise it checks all; on
	 * an empty list both loops do nothing.
	 */
	public void selectAll() {
		if (isSelectAll()) {
			for (int i = 0; i < mMediaList.size(); i++) {
				mMediaList.get(i).setCheck(false);
			}
			notifyDataSetChanged();
		} else {
			for (int i = 0; i < mMediaList.size(); i++) {
				mMediaList.get(i).setCheck(true);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns true for an empty list because no item fails the test.
	 */
	public boolean isSelectAll() {
		for (int i = 0; i < mMediaList.size(); i++) {
			if (!mMediaList.get(i).isChecked()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes checked files from disk while scanning, then removes those items in a second pass so
	 * the index loop is not disturbed; an item whose file is already gone is still dropped from
	 * the list.
	 */
	public void delSelect() {
		MediaFileInfo media;
		List<MediaFileInfo> del = new ArrayList<MediaFileInfo>();
		for (int i = 0; i < mMediaList.size(); i++) {
			media = mMediaList.get(i);
			if (media.isChecked()) {
				File file = new File(media.getPath());
				if (file.exists()) {
					file.delete();
				}

				del.add(media);
			}
		}

		for (int i = del.size() - 1; i >= 0; i--) {
			mMediaList.remove(del.get(i));
		}

		// Row indexes shift after removal, so any playing row is closed and cleared.
		this.stopPlay();
		mPlayPosition = -1;

		notifyDataSetChanged();
	}

	/**
	 * Returns the paths of checked items in list order, or an empty list when none are checked.
	 */
	public ArrayList<String> getCheckList() {
		MediaFileInfo media;
		ArrayList<String> list = new ArrayList<String>();

		for (int i = 0; i < mMediaList.size(); i++) {
			media = mMediaList.get(i);
			if (media.isChecked()) {
				list.add(media.getPath());
			}
		}

		return list;
	}

	@Override
	public int getCount() {

		return mMediaList.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns null for any index outside 0..size-1, which lets doWithDequeItem and startPaly
		// skip stale or empty positions.
		if (position < 0 || mMediaList.size() == 0
				|| !(mMediaList.size() > position)) {
			return null;
		}
		return mMediaList.get(position);
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {

		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();

			DisplayMetrics dm = mParent.getActivity().getResources()
					.getDisplayMetrics();
			// Each row is as wide as the shorter screen side and 16:9 tall; for example, 1080x1920
			// gives 1080 wide and 1080*9/16 = 607 high.
			final int nViewWidth = (Math.min(dm.heightPixels, dm.widthPixels));
			final int nViewHeight = nViewWidth * 9 / 16;

			view = mInflater.inflate(R.layout.photo_list_item, null);

			view.setLayoutParams(new AbsListView.LayoutParams(nViewWidth,
					nViewHeight));
			
			// 8 dp of padding in pixels, for example 24 px at density 3.
			int padding = (int)(8 * dm.density);
			view.setPadding(padding, padding, padding, padding);
			
			holder.mVideoFrame = (ViewGroup) view
					.findViewById(R.id.video_frame_ll);

			holder.mVideoView = (ViewGroup) view.findViewById(R.id.video_ll);

			holder.mToolLayout = (LinearLayout) view
					.findViewById(R.id.file_tool_ll);
			holder.mVideoShare = (ImageView) view.findViewById(R.id.video_share);
			holder.mVideoShare.setOnClickListener(mClickListener);
			
			holder.mVideoEdit = (ImageView) view.findViewById(R.id.video_edit);
			holder.mVideoEdit.setOnClickListener(mClickListener);

			holder.mFileView = (ViewGroup) view.findViewById(R.id.file_ll);

			holder.mThum = (RoundImageView) view.findViewById(R.id.file_thum);
			holder.mThum.setRoundMode(2);
			holder.mThum.setRound(6);
			holder.mPlayIcon = (ImageView) view
					.findViewById(R.id.file_video_play);
			holder.mCheck = (ImageView) view.findViewById(R.id.file_check);
			holder.mSize = (TextView) view.findViewById(R.id.file_size);
			holder.mDateTime = (TextView) view.findViewById(R.id.file_datetime);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The index is set on every bind because recycled views move between rows; the shared
		// mClickListener reads it to find the tapped item.
		holder.mVideoShare.setTag(Integer.valueOf(index));
		holder.mVideoEdit.setTag(Integer.valueOf(index));
		
		MediaFileInfo media = (MediaFileInfo) getItem(index);

		// Only a video row at mPlayPosition outside edit mode shows the player frame; every other
		// row shows the file card.
		if (mPlayPosition > -1 && index == mPlayPosition && media.isVideo()
				&& !this.isEdit()) {

			if (holder.mFileView.getVisibility() != View.GONE) {
				holder.mFileView.setVisibility(View.GONE);
			}

			if (holder.mVideoFrame.getVisibility() != View.VISIBLE) {
				holder.mVideoFrame.setVisibility(View.VISIBLE);
			}
		} else {
			if (holder.mVideoFrame.getVisibility() != View.GONE) {
				holder.mVideoFrame.setVisibility(View.GONE);
			}
			if (holder.mFileView.getVisibility() != View.VISIBLE) {
				holder.mFileView.setVisibility(View.VISIBLE);
			}
			
			if(media.isPicture()) {
				holder.mPlayIcon.setVisibility(View.GONE);
				holder.mSize.setVisibility(View.GONE);
				// The placeholder shows until a cached bitmap is found below.
				holder.mThum.setImageResource(R.drawable.ic_forum_list_bg);
				holder.mVideoEdit.setVisibility(View.GONE);
			} else if(media.isVideo()) {
				holder.mPlayIcon.setVisibility(View.VISIBLE);
				holder.mSize.setVisibility(View.VISIBLE);
				holder.mThum.setImageResource(R.drawable.ic_forum_list_bg);
				holder.mVideoEdit.setVisibility(View.VISIBLE);
			}
			
			holder.mSize.setText(media.getSuffix() + "  " + media.getSize());
			holder.mDateTime.setText(media.getDateTime());
			
			// A cached bitmap is scaled to 960x540 and shown; on a miss, the index goes to the
			// front of the queue so the rows just bound load first.
			Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(media.getPath());
			if(bitmap != null) {
				Bitmap mThum = BitmapUtils.scaleBitmap(bitmap, 960, 540);
				holder.mThum.setImageBitmap(mThum);  
			} else {
				// Starting the thread also creates mDeque, which addToLoadQueue locks on, so it
				// must come before the queue call.
				if (null == mAdapterThread || !mAdapterThread.isAlive()) {
					startThumThread();
				}
				
				if(!media.mbGetThumb) {
					this.addToLoadQueue(index, true);
				}
			}

			// In edit mode the check mark replaces the share and edit tools and shows this item's
			// state.
			if (mbEdit) {
				holder.mCheck.setVisibility(View.VISIBLE);
				holder.mToolLayout.setVisibility(View.GONE);
				if (media.isChecked()) {
					holder.mCheck.setImageResource(R.drawable.ic_check_yes);
				} else {
					holder.mCheck.setImageResource(R.drawable.ic_check_no);
				}
			} else {
				holder.mCheck.setVisibility(View.GONE);
				holder.mToolLayout.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	/**
	 * Per-row view lookups stored in the row's tag; setVideoLayout also reads it to find the row's
	 * video container.
	 */
	private class ViewHolder {
		ViewGroup mVideoFrame;
		ViewGroup mVideoView;
		ViewGroup mFileView;
		
		LinearLayout mToolLayout;
		ImageView mVideoShare;
		ImageView mVideoEdit;

		RoundImageView mThum;
		ImageView mCheck;
		ImageView mPlayIcon;
		TextView mSize;
		TextView mDateTime;
	}

	/**
	 * Each call creates a new deque and resets the count, dropping pending indexes, but starts a
	 * worker only when none is alive.
	 */
	public void startThumThread() {
		if (mMaxDeque < 2) {
			mMaxDeque = 16;
		}

		mDeque = new Deque<Integer>(mMaxDeque);
		mRunningCount = 0;
		
		if (null == mAdapterThread || !mAdapterThread.isAlive()) {
			mAdapterThread = new MediaAdapterThread();
			mAdapterThread.start();
		}
	}

	/**
	 * Signals the worker to exit and drops the reference, so the next cache miss in getView starts
	 * a new one.
	 */
	public void stopThumThread() {
		if (null != mAdapterThread) {
			mAdapterThread.stopThread();
			mAdapterThread = null;
		}
	}

	/**
	 * Worker that handles queued indexes one at a time at background priority.
	 */
	private final class MediaAdapterThread extends Thread {

		/**
		 * Volatile because stopThread sets it from another thread.
		 */
		private volatile boolean mbExit = false;
		private boolean mbRunning = false;

		public MediaAdapterThread() {
			super("MediaAdapterThread");

			mbRunning = false;
		}

		@Override
		public void run() {
			Integer index = null;

			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			try {
				while (!mbExit) {
					mbRunning = true;
					// Waits on the deque's monitor until an index arrives or exit is requested;
					// addToLoadQueue and stopThread both notify it, and a null from pollFirst is
					// treated as an empty queue.
					synchronized (mDeque) {
						while (true) {
							index = mDeque.pollFirst();
							if (null != index || mbExit) {
								break;
							}

							mDeque.wait();
						}
					}
					// A null index here means the wait ended for exit, so the loop stops.
					if (null == index) {
						break;
					}
					// The list is redrawn only when a bitmap exists for the item.
					if (doWithDequeItem(index)) {
						mHandler.sendEmptyMessage(UPDATE_ITEM);
					}

					mRunningCount--;
				}
			} catch (InterruptedException exc) {
			}
			mbRunning = false;

		}

		/**
		 * Sets the flag and wakes a thread blocked in wait, so it ends at once.
		 */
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
	 * Static and holding the adapter as a plain BaseAdapter; on UPDATE_ITEM it redraws every row.
	 */
	public static class MediaAdapterHandler extends Handler {
		protected BaseAdapter mAdapterBase;

		MediaAdapterHandler(BaseAdapter adapter) {
			mAdapterBase = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ITEM: {
				mAdapterBase.notifyDataSetChanged();
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A front insert counts toward mMaxDeque and drops the oldest entry from the back once the
	 * count reaches it. For example, with 10, the tenth pending insert makes the count 10, so one
	 * back entry is removed and the count returns to 9. Back inserts are not bounded.
	 * startThumThread must have created mDeque first.
	 */
	protected void addToLoadQueue(Integer index, boolean first) {
		if (mMaxDeque == -1) {
			return;
		}

		synchronized (mDeque) {
			if (first) {
				mDeque.addFirst(index);
				mRunningCount++;
				if (mRunningCount >= mMaxDeque) {
					mDeque.pollLast();
					mRunningCount--;
				}
			} else {
				mDeque.addLast(index);
				mRunningCount++;
			}
			mDeque.notify();
		}
	}

	private boolean doWithDequeItem(Integer index) {

		// The item is read again by index because the list may have changed since queuing; a
		// vanished index yields false.
		MediaFileInfo media = (MediaFileInfo) this.getItem(index);
		if (null == media) {
			return false;
		}

		Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(
				media.getPath());
		// An already cached bitmap still returns true so the row is redrawn.
		if (null != bitmap) {
			return true;
		}

		media.mbGetThumb = false;
		

		// Pictures are decoded directly, videos go through createVideoThumbnail, and other types
		// get no thumbnail.
		if(media.isPicture()) {
			bitmap = BitmapUtils.createPictureThumbnail(media.getPath(), 960, 540);
		} else if(media.isVideo()) {
			bitmap = createVideoThumbnail(media.getPath(), 960, 540);
		} else {
			bitmap = null;
		}
		
		media.mbGetThumb = false;

		// Only a successful bitmap is cached, keyed by the file path that getView looks up.
		if (null != bitmap) {
			ImageMemoryCache.get()
					.addBitmapToMemory(media.getPath(), bitmap);
			return true;
		}

		return false;
	}

	/**
	 * Returns null for a missing file. It first tries a thumbnail file in the app data directory
	 * named from the file name with dots removed, so "clip.mp4" becomes
	 * "PhotoThumbnail_clipmp4.jpgs". Otherwise it takes a frame from the video, retrying with
	 * getFrameAtTime(0L, 2) when the default frame is null, and saves it to that path for later
	 * calls.
	 */
	public Bitmap createVideoThumbnail(String path, final int width,
			final int height) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		String basePath = MainUtils.getDataPath(mParent.getActivity())
				+ File.separator + "PhotoThumbnail";

		String name = file.getName().replace(".", "");
		String thumnailPath = basePath + File.separator
				+ "PhotoThumbnail_" + name + ".jpgs";

		// reuse a thumbnail cached on disk before decoding the video
		Bitmap bitmap = BitmapUtils.createPictureThumbnail(thumnailPath,
				width, height);
		if (null != bitmap) {
			return bitmap;
		}

		// Retriever failures are swallowed, leaving the bitmap null and nothing saved.
		try {
			mMetadataRetriever.setDataSource(path);
			bitmap = mMetadataRetriever.getFrameAtTime();
			if (null == bitmap) {
				bitmap = mMetadataRetriever.getFrameAtTime(0L, 2);
			}
		} catch (Exception e) {
		}

		if (null != bitmap) {
			BitmapUtils.saveBitmap(thumnailPath, bitmap, width, height, 40);
		}

		return bitmap;
	}
	
	/**
	 * Clamps the position into the list: values below -1 become 0, values past the end become the
	 * last row, and an empty list forces -1, so getItem returns null and nothing opens. The player
	 * moves only when the position changed, then opens the file with the hwaccel preference as an
	 * option string and turns on replay.
	 */
	public void startPaly(AbsListView listView, int position) {
		
		int count = this.getCount();
		if(count > 0) {
			if(position < -1) {
				position = 0;
			} else if(position > count - 1) {
				position = count - 1;
			}
		} else {
			position = -1;
		}
		
		if(mPlayPosition != position) {
			mPlayPosition = position;
			
			setVideoLayout(listView, true);
		}
		
		MediaFileInfo media = (MediaFileInfo) getItem(mPlayPosition);
		if(media == null) {
			return;
		}
		
		mPlayerView.open(media.getPath(), "video_hwaccel=" + AppPreference.get().getHwaccel() + ";");
		mPlayerView.SetRePlay(true);
	}

	public void startPlay() {
		mPlayerView.play();
	}

	public void pausePlay() {
		mPlayerView.pause();
	}

	/**
	 * Closes the player, clears the playing row and returns the screen to portrait.
	 */
	public void stopPlay() {
		mPlayerView.close();
		mPlayPosition = -1;
		
		mParent.getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPlayerView
				.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
	}

	public boolean isPlay() {
		// Reports false whenever no row is assigned, whatever the player's own state.
		if (mPlayPosition == -1) {
			return false;
		}

		return mPlayerView.isPlay();
	}
	
	public long getPlayPosition() {
		return mPlayerView.getPosition();
	}
	
	/**
	 * Pauses a playing player and detaches it, then attaches it to the row view for mPlayPosition,
	 * found by subtracting the first visible position, or to any other ViewGroup given. If the row
	 * is off screen or lacks a holder, it returns early, leaving the player detached and paused.
	 * Playback resumes only when it was playing and bAutoPaly is false.
	 */
	public void setVideoLayout(View parent, boolean bAutoPaly) {
		boolean bPlaying = false;
		
		if(mPlayerView.isPlay()) {
			bPlaying = true;
			this.pausePlay();
		}
		
		ViewParent viewparent = mPlayerView.getParent();
		if (viewparent instanceof ViewGroup) {
			ViewGroup viewgroup = (ViewGroup) viewparent;
			// This clears the whole old container, not just the player.
			viewgroup.removeAllViews();
		}
		
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(parent instanceof AbsListView) {
			AbsListView listView = (AbsListView) parent;
			
			int position = mPlayPosition - listView.getFirstVisiblePosition();
			View view = listView.getChildAt(position);
		
			if(view == null) {
				return;
			}
			
			Object object = view.getTag();
			if(object == null) {
				return;
			}
			
			ViewHolder holder = (ViewHolder)object;
			holder.mVideoView.removeAllViews();
			holder.mVideoView.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.FILL_PARENT));
			mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
			// Redraw so getView switches this row from the file card to the video frame.
			this.notifyDataSetChanged();
		} else if(parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			group.removeAllViews();
			group.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.FILL_PARENT));
		}
		
		if(!mPlayerView.isPlay() && bPlaying && !bAutoPaly) {
			startPlay();
		}
	}


	@Override
	public long getItemId(int position) {
		
		// The row position doubles as the id.
		return position;
	}
	
	/**
	 * Both actions need a stored user token and id, or else a login toast is shown. Share accepts
	 * mp4 or mov files up to 45 MiB (47,185,920 bytes) and any picture, and rejects other types.
	 * Edit opens VideoEditActivity with the item's path.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			String userToken = AppPreference.get().getUserToken();
			String userId = AppPreference.get().getUserId();
			if(TextUtils.isEmpty(userToken) || TextUtils.isEmpty(userId)){
				Toast.makeText(mParent.getActivity(), R.string.forum_please_login, Toast.LENGTH_SHORT).show();
				return;
			}
			switch(v.getId()) {
			case R.id.video_share:
				int index = (Integer) v.getTag();
				MediaFileInfo media = (MediaFileInfo) getItem(index);
				if (media != null && (media.isMp4() || media.isMov())) {
					pausePlay();
					boolean ok = true;
					File videoFile = new File(media.getPath());
					// A video whose file does not exist skips the size check and still opens the
					// share dialog.
					if (videoFile.exists()) {
						if (videoFile.length() > 45 * 1024 * 1024) {
							ok = false;
						}
					}
					if (ok) {
						mParent.openVideoShareDialog(media.getPath());
					} else {
						Toast.makeText(mParent.getActivity(), R.string.file_toobig,
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else if(media != null && media.isPicture()) {
					mParent.openImageShareDialog(media.getPath());
				} else {
					Toast.makeText(mParent.getActivity(), R.string.file_nosupport,
							Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case R.id.video_edit:
				int inx = (Integer) v.getTag();
				MediaFileInfo mMedia = (MediaFileInfo) getItem(inx);
				
				Intent intent = new Intent();
				intent.setClass(mParent.getActivity(), VideoEditActivity.class);
				intent.putExtra("path", mMedia.getPath());
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				mParent.getActivity().startActivity(intent);
				break;
			}
		}
		
	};
}
