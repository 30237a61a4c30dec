/*
 * Backs a grid of forum posts with a list of ForumDataInfo and binds each row in getView. The
 * public mutators change per-item flags such as check, like, follow and post status, then refresh
 * the grid. When a row's thumbnail is not in ImageMemoryCache, getView makes sure the loader
 * thread runs and queues a request on a shared deque. The loader thread takes requests under the
 * deque's lock, downloads or decodes the image, and stores it on disk and in the memory cache. It
 * then messages the handler, which calls notifyDataSetChanged so getView rebinds from the cache.
 * startThumThread must run before addToLoadQueue because it creates the deque; getView keeps that
 * order.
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

public class ForumDataGridAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private List<ForumDataInfo> mMediaList = new ArrayList<ForumDataInfo>();
	private View.OnClickListener mClickListener = null;
	// 加载优化部分代码
	private Deque<MediaItem> mDeque;
	/**
	 * Number of requests counted against mMaxDeque. It goes up on each add and down when a request
	 * is dropped or finished.
	 */
	private int mRunningCount;
	/**
	 * Cap on queued requests; startThumThread replaces any value below 2 with 16.
	 */
	private int mMaxDeque = 10;

	private MediaAdapterThread mAdapterThread = null;
	/**
	 * Created with the adapter, so it is bound to the looper of the thread that builds the
	 * adapter; refreshes it triggers run there.
	 */
	private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);
	private static final int UPDATE_ITEM = 1;
	/**
	 * When true, rows show a check box whose image follows each item's mbCheck.
	 */
	private boolean mbEdit;

	public ForumDataGridAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mbEdit = false;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mClickListener= listener;
	}

	/**
	 * Appends in the given order and refreshes once at the end rather than per item.
	 */
	public void addForums(List<ForumDataInfo> forums) {
		for (int index = 0; index < forums.size(); index++) {
			mMediaList.add(forums.get(index));
		}
		notifyDataSetChanged();
	}

	public void addForum(ForumDataInfo forum) {
		mMediaList.add(forum);
		notifyDataSetChanged();
	}

	public void delForum(ForumDataInfo forum) {
		mMediaList.remove(forum);
		notifyDataSetChanged();
	}
	public void clear() {
		mMediaList.clear();
		notifyDataSetChanged();
	}
	/**
	 * Leaving edit mode clears every check so an old selection does not reappear in the next edit
	 * session.
	 */
	public void setEdit(boolean bEdit) {
		mbEdit = bEdit;
		if(mbEdit==false) {
			for(int index=0; index<mMediaList.size(); index++) {
				ForumDataInfo info= mMediaList.get(index);
				info.mbCheck= false;
			}
		}
		notifyDataSetChanged();
	}
	public boolean isEdit() {
		return mbEdit;
	}
	/**
	 * Toggles: if every item is checked it unchecks all, otherwise it checks all. On an empty list
	 * isSelectAll is true and both loops do nothing.
	 */
	public void selectAll() {
		if(isSelectAll()) {
			for(int index=0; index<mMediaList.size(); index++) {
				ForumDataInfo info= mMediaList.get(index);
				info.mbCheck = false;
			}
			notifyDataSetChanged();
		}
		else {
			for(int index=0; index<mMediaList.size(); index++) {
				ForumDataInfo info= mMediaList.get(index);
				info.mbCheck = true;
			}
			notifyDataSetChanged();
		}
	}
	/**
	 * Returns true for an empty list, since no item fails the test.
	 */
	public boolean isSelectAll() {
		for(int index=0; index<mMediaList.size(); index++) {
			if(mMediaList.get(index).mbCheck==false)
				return false;
		}
		return true;
	}
	/**
	 * Collects the mID of each checked item in list order.
	 */
	public ArrayList<String> getCheckList() {
		ArrayList<String> checks= new ArrayList<String>();
		for(int index=0; index<mMediaList.size(); index++) {
			ForumDataInfo info= mMediaList.get(index);
			if(info.mbCheck)
				checks.add(info.mID);
		}
		return checks;
	}
	/**
	 * Updates every post by that user, not just the first. Codes 1 and 2 are stored as is and 3
	 * becomes 0; any other code changes nothing but still refreshes.
	 */
	public void updateFollow(String userID, int follow) {
		if(TextUtils.isEmpty(userID)) return;
		for (int index = 0; index < mMediaList.size(); index++) {
			ForumDataInfo forum = mMediaList.get(index);
			if(forum==null) continue;
			if(userID.equals(forum.mUserID)) {
				if(follow == 1){
					forum.mFollow = 1;
				}else if(follow == 2){
					forum.mFollow = 2;
				}else if (follow == 3){
					forum.mFollow = 0;
				}
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Flips the like state of each matching post. Liked posts become unliked and lose one, clamped
	 * at 0 (a count of 0 stays 0). Any other state becomes "true" and gains one.
	 */
	public void chengeLike(String id) {
		if(TextUtils.isEmpty(id)) return;
		for(int index=0; index<mMediaList.size(); index++) {
			ForumDataInfo forum= mMediaList.get(index);
			if(forum==null) continue;
			if(id.equals(forum.mID)) {
				if("true".equals(forum.is_like)){
					forum.is_like = "false";
					forum.mLikeNum -= 1;
					if(forum.mLikeNum<0)
						forum.mLikeNum = 0;
				}else {
					forum.is_like = "true";
					forum.mLikeNum += 1;
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Sets the state instead of flipping it: 1 likes and adds one, 2 unlikes and subtracts one,
	 * clamped at 0. The current state is not checked, so two calls with 1 add two.
	 */
	public void updateLike(String id, int islike) {
		if(TextUtils.isEmpty(id)) return;
		for (int index = 0; index < mMediaList.size(); index++) {
			ForumDataInfo forum = mMediaList.get(index);
			if(forum==null) continue;
			if(id.equals(forum.mID)) {
				try {
					if (islike == 1) {
						forum.is_like = "true";
						forum.mLikeNum += 1;
					} else if (islike == 2) {
						forum.is_like = "false";
						forum.mLikeNum -= 1;
						if (forum.mLikeNum < 0)
							forum.mLikeNum = 0;
					}
				}catch (Exception e){

				}
			}
		}
		notifyDataSetChanged();
	}

	public void deleteForum(String id) {
		if(TextUtils.isEmpty(id)) return;
		for(int index=0; index<mMediaList.size(); index++) {
			ForumDataInfo forum= mMediaList.get(index);
			if(forum==null) continue;
			if(id.equals(forum.mID)) {
				// Only the first match is removed; the break stops the loop from walking the
				// shifted list.
				mMediaList.remove(forum);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void updatePrivteOpen(String id, boolean bOpen) {
		if(TextUtils.isEmpty(id)) return;
		for(int index=0; index<mMediaList.size(); index++) {
			ForumDataInfo forum= mMediaList.get(index);
			if(forum==null) continue;
			if(id.equals(forum.mID)) {
				forum.mPostStatus= bOpen ? "publish" : "private";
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
		// Out-of-range positions return null. doWithDequeItem relies on this when a queued
		// position no longer exists after a clear or delete.
		if (position < 0 || 0 == mMediaList.size() || mMediaList.size() <= position) {
			return null;
		}
		return mMediaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids move when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mediaHolder;
		if (null == convertView) {
			mediaHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.community_forum_datagrid_item, null);
			mediaHolder.mBodyFrame = (ViewGroup) convertView.findViewById(R.id.community_forum_datalist_body);
			mediaHolder.mToolFrame = (ViewGroup) convertView.findViewById(R.id.community_forum_datalist_tool);
			mediaHolder.mCheck = (ImageView)convertView.findViewById(R.id.user_check);
			convertView.setTag(mediaHolder);
		} else {
			mediaHolder = (ViewHolder) convertView.getTag();
		}

		ForumDataInfo media = (ForumDataInfo) getItem(position);
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		// Row height is 9/32 of the shorter screen side with integer division. For example,
		// 1080x1920 gives 9720/32 = 303 pixels.
		int height = Math.min(dm.heightPixels, dm.widthPixels) * 9 / 32;

		LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams)mediaHolder.mBodyFrame.getLayoutParams();
		lp.height = height;
		mediaHolder.mBodyFrame.setLayoutParams(lp);

		View view = mediaHolder.mToolFrame.findViewById(R.id.user_like_ll);
		// The position tag lets the shared click listener find the item through getItem.
		view.setTag(position);
		view.setOnClickListener(mClickListener);

		ImageView imgPlay= (ImageView)mediaHolder.mBodyFrame.findViewById(R.id.user_video_play);
		if(media.isVideo()) {
			imgPlay.setVisibility(View.VISIBLE);
		} else {
			imgPlay.setVisibility(View.GONE);
		}

		TextView text = (TextView) mediaHolder.mToolFrame.findViewById(R.id.user_content);
		// Falls back to forum_nocontent when the content is empty or equals the literal marker
		// shown.
		if (!TextUtils.isEmpty(media.mContent) && !"空".equals(media.mContent) ){
			text.setText(media.mContent);
		}else{
			text.setText(R.string.forum_nocontent);
		}


		text = (TextView) mediaHolder.mToolFrame.findViewById(R.id.user_like_text);
		text.setText("" + media.mLikeNum);
		ImageView imgLike= (ImageView)mediaHolder.mToolFrame.findViewById(R.id.user_like);
		if("true".equals(media.is_like)){
			imgLike .setImageResource(R.drawable.ic_forum_like_p);
		}else{
			imgLike .setImageResource(R.drawable.ic_forum_like_n);
		}
		text = (TextView) mediaHolder.mToolFrame.findViewById(R.id.user_look_text);
		text.setText(media.mLookNum);

		RoundImageView userImage= (RoundImageView)mediaHolder.mBodyFrame.findViewById(R.id.user_thum);
		userImage.setRoundMode(2);
		userImage.setRound(3);
		// The placeholder is set first so a recycled view does not show the previous row's image
		// while its own image loads.
		userImage.setImageResource(R.drawable.ic_forum_list_bg);
		// The cache key is the local thumb path; doWithDequeItem stores bitmaps under the same
		// key.
		Bitmap bitmap= ImageMemoryCache.get().getBitmapFromMemory(media.getThumbPath());
		if(bitmap!=null)
			userImage.setImageBitmap(bitmap);
		else {
			if(mAdapterThread == null || !mAdapterThread.isAlive())
				startThumThread();
			// Requests go to the front so the rows bound most recently load first. A request holds
			// a position, not an item, so it resolves to whatever sits at that position when the
			// loader reaches it.
			addToLoadQueue(new MediaItem(position, UPDATE_ITEM), true);
		}

		if(mbEdit) {
			mediaHolder.mCheck.setVisibility(View.VISIBLE);
			if(media.mbCheck) {
				mediaHolder.mCheck.setImageResource(R.drawable.ic_check_yes);
			}
			else {
				mediaHolder.mCheck.setImageResource(R.drawable.ic_check_no);
			}
		}
		else {
			mediaHolder.mCheck.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void startThumThread() {
		// The cap is checked before the deque is built because the deque takes it as its size.
		if(mMaxDeque < 2) mMaxDeque= 16;
		// The deque is made once and kept, so pending requests survive a restart.
		if(mDeque == null) {
			mDeque = new Deque<MediaItem>(mMaxDeque);
			mRunningCount = 0;
		}

		// A thread is created only when none is held or the held one has ended. stopThumThread
		// sets the field back to null so a later call can start a fresh one.
		if(mAdapterThread == null || !mAdapterThread.isAlive()) {
			 mAdapterThread = new MediaAdapterThread();
			mAdapterThread.start();
		}
	}

	/**
	 * Asks the thread to exit and drops the reference. Queued requests stay in the deque for the
	 * next thread.
	 */
	public void stopThumThread() {
		if(mAdapterThread!=null) {
			mAdapterThread.stopThread();
			mAdapterThread= null;
		}
	}
	protected void addToLoadQueue(MediaItem mediaItem, boolean first) {
		if (mMaxDeque == -1) {
			return;
		}
		synchronized (mDeque) {
			// When the count reaches the cap, the oldest request at the tail is dropped. With a
			// cap of 10, the tenth add makes the count 10, pollLast removes one request, and the
			// count returns to 9.
			if (first) {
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
			// Wakes the loader thread if it is waiting on an empty deque.
			mDeque.notify();
		}
	}
	/**
	 * Returns true only when a bitmap was put into the memory cache; the loader sends a refresh
	 * only in that case. A request of type UPDATE_ITEM loads the post thumbnail; type 2 loads the
	 * user image.
	 */
	private boolean doWithDequeItem(MediaItem mediaItem) {
		ForumDataInfo media = (ForumDataInfo)getItem(mediaItem.position);
		if(media==null)
			return false;
		if(mediaItem.type == UPDATE_ITEM) {
			if(media.isExistThumb() == false) {
				Bitmap bitmap= HttpUtils.getBitmap(media.getThumbUrl());
				if(bitmap!=null) {
					String lowUrl = media.getThumbUrl();
					// The save format comes from the last URL path segment in upper case. For
					// example, ".../a.png" becomes "A.PNG", which contains PNG, so the image is
					// saved as PNG.
					lowUrl = lowUrl.substring(lowUrl.lastIndexOf("/")+1);
					lowUrl = lowUrl.toUpperCase();
					boolean isPng = lowUrl.contains("PNG");
					BitmapUtils.saveBitmap(media.getThumbPath(), bitmap, isPng);
					ImageMemoryCache.get().addBitmapToMemory(media.getThumbPath(), bitmap);
					return true;
				}
			}
			else {
				// 本地缩率图时
				Bitmap bitmap= BitmapUtils.createPictureThumbnail(media.getThumbPath(), 960, 540);
				if(bitmap!=null) {
					ImageMemoryCache.get().addBitmapToMemory(media.getThumbPath(), bitmap);
					return true;
				}
			}
		}
		else if(mediaItem.type == 2) {
			if (media.isExistUserImage() == false) {
				Bitmap bitmap = HttpUtils.getBitmap(media.getUserImageUrl());
				if (bitmap != null) {
					String lowUrl = media.getUserImageUrl();
					lowUrl = lowUrl.substring(lowUrl.lastIndexOf("/") + 1);
					lowUrl = lowUrl.toUpperCase();
					boolean isPng = lowUrl.contains("PNG");
					BitmapUtils.saveBitmap(media.getUserImagePath(), bitmap, isPng);
					ImageMemoryCache.get().addBitmapToMemory(media.getUserImagePath(), bitmap);
					return true;
				}
			}
			else {
				// User images already on disk are decoded at 128x128.
				Bitmap bitmap= BitmapUtils.createPictureThumbnail(media.getUserImagePath(), 128, 128);
				if(bitmap!=null) {
					ImageMemoryCache.get().addBitmapToMemory(media.getUserImagePath(), bitmap);
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Keeps the frames found once per inflated view so rebinding does not search the view tree
	 * again.
	 */
	private class ViewHolder {
		ViewGroup mBodyFrame;
		ViewGroup mToolFrame;
		ImageView mCheck;
	}

	private class MediaItem {
		int	position;
		int	type;

		MediaItem(int position, int type) {
			this.position= position;
			this.type= type;
		}
	}
	private final class MediaAdapterThread extends Thread {
		/**
		 * Volatile so the loop sees the exit flag set by stopThread from another thread.
		 */
		private volatile boolean mbExit= false;
		private boolean mbRunning= false;
		public
		MediaAdapterThread() {
			super("MediaAdapterThread");
			mbRunning= false;
		}
		public void run() {

			// Background priority keeps downloading and decoding from competing with the UI
			// thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				while(!mbExit) {
					mbRunning= true;
					MediaItem item;
					// Polls and waits under the lock, so the notify in addToLoadQueue wakes this
					// loop even when an item arrives just after an empty poll.
					synchronized (mDeque) {
						while ((item = mDeque.pollFirst()) == null && !mbExit) {
							mDeque.wait();
						}
					}
					// The item is null only when exit was requested and the deque is empty. An
					// item already taken is still processed before the outer check ends the loop.
					if(item == null) break;
					try {
						if(doWithDequeItem(item)) {
							// The refresh is posted to the handler because notifyDataSetChanged
							// must not run on this thread.
							mHandler.sendEmptyMessage(UPDATE_ITEM);
						}
					} catch (Exception e) {
					}
					// Frees one slot of the cap that addToLoadQueue counts against, whether or not
					// the load succeeded.
					mRunningCount--;
				}
			} catch (Exception e) {
			}
			// Cleared on exit; getView starts the loader again once this thread has ended.
			mbRunning= false;
		}
		public void stopThread() {
			// Setting the flag and notifying under the lock wakes a waiting loop, which then sees
			// mbExit and leaves.
			synchronized (mDeque) {
				mbExit= true;
				mDeque.notify();
			}
		}
		public boolean isRunning() {
			return mbRunning;
		}
	}

	/**
	 * Handles only UPDATE_ITEM by refreshing the whole adapter. Visible rows rebind and pick up
	 * the newly cached bitmaps.
	 */
	public static class MediaAdapterHandler extends Handler {
		protected BaseAdapter mAdapterBase;
		MediaAdapterHandler(BaseAdapter adapter) {
			mAdapterBase= adapter;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ITEM :
				mAdapterBase.notifyDataSetChanged();
				break;
			}
		}
	}
}
