/*
 * Backs a grid of forum posts: it holds the post list and the edit-mode check marks, and loads
 * thumbnails in the background. getView shows a bitmap from ImageMemoryCache if one is there; if
 * not, it shows a placeholder and queues the row position on a bounded deque. A single worker
 * thread takes positions from that deque, downloads or decodes the image, and stores it in the
 * cache. It then posts UPDATE_ITEM to a Handler, which calls notifyDataSetChanged so getView runs
 * again and finds the bitmap. The adapter and the worker share mDeque and mRunningCount, and
 * startThumThread must create the deque before addToLoadQueue can lock on it.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class CloudDataGridAdapter extends BaseAdapter {
	private Activity mActivity;
	/**
	 * Row positions index this list, and the worker later looks items up again by the position
	 * stored in each queued MediaItem.
	 */
	private List<ForumDataInfo> mMediaList = new ArrayList<ForumDataInfo>();
	private LayoutInflater mInflater;
	private boolean mbEdit;
	
	/**
	 * Created once by startThumThread and used as the lock and wait/notify monitor shared with the
	 * worker.
	 */
	private Deque<MediaItem> mDeque;
	/**
	 * Counts queued items plus the one being handled; it rises in addToLoadQueue and falls when
	 * the worker finishes or an extra item is dropped.
	 */
	private int mRunningCount;
	private int mMaxDeque = 10;

	private MediaAdapterThread mAdapterThread = null;
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so the adapter must be
	 * built on a thread that has one, normally the UI thread.
	 */
	private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);
	private static final int UPDATE_ITEM = 1;
	
	public CloudDataGridAdapter(Activity context) {
		mActivity = context;
		mInflater = LayoutInflater.from(mActivity);
		
		mbEdit = false;
	}
	
	public void addForums(List<ForumDataInfo> items) {
		for (int i = 0; i < items.size(); i++)
		{
			mMediaList.add(items.get(i));
		}

		notifyDataSetChanged();
	}
	
	public void addForum(ForumDataInfo item) {
		mMediaList.add(item);
		notifyDataSetChanged();
	}
	
	public void delForum(ForumDataInfo item) {
		mMediaList.remove(item);
		notifyDataSetChanged();
	}
	
	public void clear() {
		mMediaList.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Leaving edit mode clears every check mark, so the next edit session starts with nothing
	 * selected.
	 */
	public void setEdit(boolean bEdit) {
		mbEdit = bEdit;
		if (mbEdit == false) {
			for (int i = 0; i < mMediaList.size(); i++) {
				ForumDataInfo info = mMediaList.get(i);
				info.mbCheck = false;
			}
		}
		notifyDataSetChanged();
	}
	
	public boolean isEdit() {
		return mbEdit;
	}
	
	/**
	 * Works as a toggle: if every item is checked, all are unchecked, otherwise all are checked.
	 * An empty list counts as all selected, and nothing changes.
	 */
	public void selectAll() {
		boolean bAll = isSelectAll();
		if (bAll) {
			for (int i = 0; i < mMediaList.size(); i++) {
				ForumDataInfo info = mMediaList.get(i);
				info.mbCheck = false;
			}
			notifyDataSetChanged();
		} else {
			for (int i = 0; i < mMediaList.size(); i++) {
				ForumDataInfo info = mMediaList.get(i);
				info.mbCheck = true;
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns true for an empty list, since no unchecked item is found.
	 */
	public boolean isSelectAll() {
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info.mbCheck == false) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Collects mID of the checked items in list order.
	 */
	public ArrayList<String> getCheckList() {
		ArrayList<String> listCheck = new ArrayList<String>();
		
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info.mbCheck == true) {
				listCheck.add(info.mID);
			}
		}
		
		return listCheck;
	}
	
	/**
	 * Code 1 maps to mFollow 1, 2 to 2 and 3 to 0, and any other code leaves the item unchanged.
	 * There is no break, so every post by the same user is updated.
	 */
	public void updateFollow(String userid, int marked_followed) {
		if (TextUtils.isEmpty(userid)) {
			return;
		}
		
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info == null) {
				continue;
			}
			
			if (userid.equals(info.mUserID)) {
				if (marked_followed == 1) {
					info.mFollow = 1;
				} else if (marked_followed == 2) {
					info.mFollow = 2;
				} else if (marked_followed == 3) {
					info.mFollow = 0;
				} else {
					continue;
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Flips is_like on every item whose mID matches: "true" becomes "false" and the count drops,
	 * floored at 0; any other value, including null, becomes "true" and the count rises.
	 */
	public void chengeLike(String id) {
		if (TextUtils.isEmpty(id)) {
			return;
		}
		
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info == null) {
				continue;
			}
			
			if (id.equals(info.mID)) {
				
				if ("true".equals(info.is_like)) {
					info.is_like = "false";
					info.mLikeNum--;
					if (info.mLikeNum < 0) {
						info.mLikeNum = 0;
					}
				} else {
					info.is_like = "true";
					info.mLikeNum++;
				}
				
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike chengeLike this sets the state without reading it: type 1 likes, type 2 unlikes with
	 * the count floored at 0, and other types do nothing. Two type-1 calls raise the count twice.
	 */
	public void updateLike(String id, int type) {
		if (TextUtils.isEmpty(id)) {
			return;
		}
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info == null) {
				continue;
			}
			
			if (id.equals(info.mID)) {
				try {
					if (type == 1) {
						info.is_like = "true";
						info.mLikeNum++;
					} else if (type == 2) {
						info.is_like = "false";
						info.mLikeNum--;
						if (info.mLikeNum < 0) {
							info.mLikeNum = 0;
						}
					}
				} catch (Exception e) {

				}
			}
		}

		notifyDataSetChanged();
	}
	
	/**
	 * Stops at the first match, so the loop does not go on over indexes that shifted after the
	 * remove.
	 */
	public void deleteForum(String id) {
		if (TextUtils.isEmpty(id)) {
			return;
		}
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info == null) {
				continue;
			}
								
			if (id.equals(info.mID)) {
				mMediaList.remove(info);
				break;
			}
		}
		
		notifyDataSetChanged();
	}
	
	public void updatePrivteOpen(String id, boolean bOpen) {
		if (TextUtils.isEmpty(id)) {
			return;
		}
		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info == null) {
				continue;
			}
									
			if (id.equals(info.mID)) {
				if (bOpen) {
					info.mPostStatus = "public";
				} else {
					info.mPostStatus = "private";
				}
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMediaList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for any out-of-range position; doWithDequeItem relies on this when the list
		// has shrunk since the item was queued.
		if (position < 0 || mMediaList.size() == 0 || mMediaList.size() <= position) {
			return null;
		}
		
		return mMediaList.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View view = convertView;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = mInflater.inflate(R.layout.app_cloud_datagrid_item, null);
			viewHolder.mBodyFrame = (ViewGroup) view.findViewById(R.id.community_forum_datalist_body);
			viewHolder.mCheck = (ImageView) view.findViewById(R.id.user_check);
			
			viewHolder.mPubTime = (TextView) view.findViewById(R.id.user_pubtime);
			viewHolder.mCity = (TextView) view.findViewById(R.id.user_pubcity);
			
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		ForumDataInfo item = (ForumDataInfo) this.getItem(position);
	
		viewHolder.mBodyFrame.setVisibility(View.VISIBLE);
		
		DisplayMetrics metric = mActivity.getResources().getDisplayMetrics();
		// Uses the shorter screen side so the row height does not change with orientation; for
		// example, 1080 gives 1080*9/32 = 303 px after integer division.
		int sceenWidth = Math.min(metric.heightPixels, metric.widthPixels);// 屏幕宽度（像素）
		
		View fixedLayout = viewHolder.mBodyFrame.findViewById(R.id.user_forum_ll);
		LinearLayout.LayoutParams imagePare = (LinearLayout.LayoutParams) fixedLayout.getLayoutParams();
		imagePare.height = sceenWidth*9/32;
		
		fixedLayout.setLayoutParams (imagePare);
		
		View thumbLayout = viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll);
		thumbLayout.setVisibility(View.VISIBLE);
		
		viewHolder.mPubTime.setText(item.mPubTime);
		
		viewHolder.mCity.setText(item.mCity);
		
		ImageView video_play_icon = (ImageView) viewHolder.mBodyFrame.findViewById(R.id.user_video_play);
		if (item.isVideo()) {
			video_play_icon.setVisibility(View.VISIBLE);
		} else {
			video_play_icon.setVisibility(View.GONE);
		}

		RoundImageView userThum = (RoundImageView) viewHolder.mBodyFrame.findViewById(R.id.user_thum);
		userThum.setRoundMode(2);
		userThum.setRound(3);
		// The placeholder is set first so a recycled view never keeps the previous row's bitmap
		// while this one loads.
		userThum.setImageResource(R.drawable.ic_forum_list_bg);

		// The thumbnail path is the cache key, the same key the worker uses when it stores a
		// loaded bitmap.
		Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(item.getThumbPath());
		if (bitmap != null) {
			userThum.setImageBitmap(bitmap);
		} else {
			// The worker starts only when a thumbnail is missing from the memory cache.
			if (mAdapterThread == null || !mAdapterThread.isAlive()) { // 用到的时候再启动线程
				startThumThread();
			}
			// Queued at the front so the rows shown most recently load first; the worker reads the
			// item again by position when it gets to it.
			addToLoadQueue(new MediaItem(position, 1), true);
		}
		
		//是否是编辑
		if (mbEdit) {
			viewHolder.mCheck.setVisibility(View.VISIBLE);
			
			//是否选中
			if (item.mbCheck) { 
				viewHolder.mCheck.setImageResource(R.drawable.ic_check_yes);
			} else {
				viewHolder.mCheck.setImageResource(R.drawable.ic_check_no);
			}
		} else {
			viewHolder.mCheck.setVisibility(View.GONE);
		}
		return view;
	}
	
	private class ViewHolder {
		ViewGroup mBodyFrame;
		ImageView mCheck;
		TextView mPubTime;
		TextView mCity;
	}
	
	/**
	 * A cap below 2 is raised to 16. The deque is kept across restarts, so items still pending
	 * from an earlier thread survive, and a new thread starts only if none is alive.
	 */
	public void startThumThread() {
		if (mMaxDeque < 2) {
			mMaxDeque = 16;
		}
		if (mDeque == null) {
			mDeque = new Deque<MediaItem>(mMaxDeque);
			mRunningCount = 0;
		}
		if (mAdapterThread == null || !mAdapterThread.isAlive()) {
			mAdapterThread = new MediaAdapterThread();
			mAdapterThread.start();
		}
	}

	/**
	 * Requests the exit and drops the reference; the next cache miss in getView starts a new
	 * worker.
	 */
	public void stopThumThread() {
		if (mAdapterThread != null) {
			mAdapterThread.stopThread();
			mAdapterThread = null;
		}
	}
	
	private final class MediaAdapterThread extends Thread {
		/**
		 * Written from the caller's thread and read by the worker loop, so it is volatile.
		 */
		private volatile boolean mbExit = false;
		/** Running state of this thread */
		private boolean mbRunning = false;

		public MediaAdapterThread() {
			super("MediaAdapterThread");
			mbRunning = false;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				while (mbExit == false) {
					mbRunning = true;
					MediaItem item = null;
					// Loops until an item arrives or an exit is requested. When exiting with an
					// empty deque, item stays null and the loop ends.
					synchronized (mDeque) {
						do {
							item = mDeque.pollFirst();
							if (item != null || mbExit)
								break;

							// Blocks until addToLoadQueue or stopThread calls notify.
							mDeque.wait();

						} while (true);
					}
					// After stopThread, the while check ends the loop once the current item is
					// done, even if items are still queued.
					if (item == null)
						break;

					try {
						if (doWithDequeItem(item)) {
							// A message is sent only when a bitmap was added, so a failed load
							// does not trigger a redraw.
							mHandler.sendEmptyMessage(UPDATE_ITEM);
						}
					} catch (Exception e) {
					}
					/* ready for next */
					--mRunningCount;
				}
			} catch (Exception e) {
			}
			/*
			 * If the thread was stopped by other, we also think that it is
			 * stopped
			 */
			mbRunning = false;
		}

		/**
		 * The flag is set and notify called under the deque lock, so a worker waiting in
		 * mDeque.wait() wakes and sees mbExit.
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
	 * Returns without queuing when mMaxDeque is -1. With front inserts the newest request wins:
	 * with mMaxDeque 10, an add that brings the count to 10 drops the last queued item and the
	 * count falls back to 9.
	 */
	protected void addToLoadQueue(MediaItem item, boolean bFirst) {
		if (mMaxDeque == -1)
		{
			return;
		}
		// mDeque must exist here; getView makes sure of this by calling startThumThread before the
		// first enqueue.
		synchronized (mDeque) {
			if (bFirst) {
				mDeque.addFirst(item);
				++mRunningCount;
				/* Removing is needed when too many pictures are in the deque. */
				if (mRunningCount >= mMaxDeque) {
					mDeque.pollLast(); // throw out the extra item
					--mRunningCount;
				}
			} else {
				mDeque.addLast(item);
				++mRunningCount;
			}

			mDeque.notify();
		}
	}

	/**
	 * Returns true only when a bitmap was put into ImageMemoryCache, and false for a vanished
	 * position, an unknown type or a failed load.
	 */
	private boolean doWithDequeItem(MediaItem item) {
		ForumDataInfo forum = (ForumDataInfo) this.getItem(item.position);
		if (forum == null) {
			return false;
		}

		// With no local thumbnail, the image is downloaded, saved to getThumbPath and cached;
		// otherwise the local file is decoded within 960x540.
		if (item.type == 1) {// 缩略图
			if (forum.isExistThumb() == false) {
				Bitmap DecodeResult = HttpUtils.getBitmap(forum.getThumbUrl());
				if (DecodeResult != null) {
					// The file counts as PNG when the last URL segment, upper-cased, contains
					// "PNG", such as ".../a.png"; the flag chooses the save format.
					boolean bPng = forum.getThumbUrl().substring(forum.getThumbUrl().lastIndexOf("/") + 1)
							.toUpperCase().contains("PNG");
					BitmapUtils.saveBitmap(forum.getThumbPath(), DecodeResult, bPng);
					
					ImageMemoryCache.get().addBitmapToMemory(forum.getThumbPath(), DecodeResult);
					return true;
				}
			} else { // 本地文件
				Bitmap DecodeResult = BitmapUtils.createPictureThumbnail(forum.getThumbPath(), 960, 540);
				if (DecodeResult != null) {
					ImageMemoryCache.get().addBitmapToMemory(forum.getThumbPath(), DecodeResult);
					return true;
				}
			}
		} else if (item.type == 2) {// 用户头像
			if (forum.isExistUserImage() == false) {
				Bitmap DecodeResult = HttpUtils.getBitmap(forum.getUserImageUrl());
				if (DecodeResult != null) {
					boolean bPng = forum.getUserImageUrl().substring(forum.getUserImageUrl().lastIndexOf("/") + 1)
							.toUpperCase().contains("PNG");
					BitmapUtils.saveBitmap(forum.getUserImagePath(), DecodeResult, bPng);
					
					ImageMemoryCache.get().addBitmapToMemory(forum.getUserImagePath(), DecodeResult);
					return true;
				}
			} else { // 本地文件
				Bitmap DecodeResult = BitmapUtils.createPictureThumbnail(forum.getUserImagePath(), 128, 128);
				if (DecodeResult != null) {
					ImageMemoryCache.get().addBitmapToMemory(forum.getUserImagePath(), DecodeResult);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Static, and it holds the adapter passed in; it runs on the Looper of the thread that created
	 * it, so notifyDataSetChanged is called there and not on the worker.
	 */
	public static class MediaAdapterHandler extends Handler {
		protected BaseAdapter mAdapterBase;

		MediaAdapterHandler(BaseAdapter abase) {
			mAdapterBase = abase;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ITEM:
				mAdapterBase.notifyDataSetChanged();
				break;
			}
		}
	}
	
	private class MediaItem {
		int position;
		int type; // 1为缩略图，2为用户头像

		MediaItem(int position, int type) {
			this.position = position;
			this.type = type;
		}
	}
}
