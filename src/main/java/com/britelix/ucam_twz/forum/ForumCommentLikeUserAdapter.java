/*
 * Lists the users who liked a comment as round avatar icons and loads missing avatars on one
 * background worker thread. getView shows a bitmap from ImageMemoryCache, or else a default icon;
 * in that case it starts the worker if needed and pushes the row position onto the front of
 * mDeque. The worker takes the newest request first and downloads or thumbnails the image into the
 * cache. It then posts UPDATE_ITEM to mHandler, whose notifyDataSetChanged makes the list rebind
 * and find the bitmap. mDeque serves as both the queue and the lock shared by the two threads, so
 * startThumThread must run before addToLoadQueue.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.britelix.ucam_twz.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class ForumCommentLikeUserAdapter extends BaseAdapter {

	private static final int UPDATE_ITEM = 0x001;

	private List<ForumUserInfo> mUserList = new ArrayList<ForumUserInfo>();
	private LayoutInflater mInflater;
	private Activity mActivity;
	private View.OnClickListener mClickListener = null;

	private int mMaxDeque = 10;// by default max num is 10
	private Deque<MediaItem> mDeque;
	/**
	 * Counts requests that are queued or being handled: addToLoadQueue raises it, and the worker
	 * lowers it only after doWithDequeItem returns.
	 */
	private int mRunningCount;

	private AdapterThread mAdapterThread = null;
	/**
	 * The Handler is bound to the looper of the thread that builds the adapter, so
	 * notifyDataSetChanged runs there and not on the worker.
	 */
	private AdapterHandler mHandler = new AdapterHandler(ForumCommentLikeUserAdapter.this);

	ForumCommentLikeUserAdapter(Activity activity) {
		this.mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
	}

	public void setOnClickListener(View.OnClickListener click) {
		mClickListener = click;
	}

	public void addForum(ForumUserInfo postInfo) {
		if (postInfo != null) {
			mUserList.add(postInfo);
			this.notifyDataSetChanged();
		}
	}

	public void addForums(List<ForumUserInfo> usersInfo) {
		for(int i=0; i<usersInfo.size(); i++) {
			this.mUserList.add(usersInfo.get(i));
		}
		this.notifyDataSetChanged();
	}
	
	public void clear() {
		mUserList.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUserList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside 0..size-1 give null, which lets doWithDequeItem drop requests for rows
		// that vanished after clear().
		if (position < 0 || mUserList.size() == 0
				|| mUserList.size() <= position)
			return null;

		return mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.community_forum_commentlikeuser_item, null);
			viewHolder.mUserIcon = (RoundImageView) convertView.findViewById(R.id.like_user_icon);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final ForumUserInfo userInfo = (ForumUserInfo) getItem(position);

		// A recycled view keeps the listener and tag of its earlier row, so both are reset on
		// every bind; the tag carries this row's position.
		viewHolder.mUserIcon.setOnClickListener(mClickListener);
		viewHolder.mUserIcon.setTag(position);

		Bitmap bmp = ImageMemoryCache.get().getBitmapFromMemory(userInfo.getUserImagePath());
		if (bmp != null) {
			viewHolder.mUserIcon.setImageBitmap(bmp);
		} else {
			viewHolder.mUserIcon.setImageResource(R.drawable.ic_user_default);
			// isAlive is true from start(), so the worker is started once and mDeque is not
			// replaced while it waits on it.
			if (mAdapterThread == null || !mAdapterThread.isAlive()) {
				startThumThread();
			}
			// Each bind of an uncached row queues another request, so the same position can be
			// queued more than once; front insertion makes the rows bound last load first.
			addToLoadQueue(new MediaItem(position, UPDATE_ITEM), true);
		}

		return convertView;
	}

	/**
	 * Each call makes a fresh deque and zeroes the counter, dropping pending requests, but it
	 * starts a worker only when mAdapterThread is null.
	 */
	public void startThumThread() {
		if (mMaxDeque < 2) {
			mMaxDeque = 16;
		}

		mDeque = new Deque<MediaItem>(mMaxDeque);
		mRunningCount = 0;

		if (mAdapterThread == null) {
			mAdapterThread = new AdapterThread();
			mAdapterThread.start();
		}
	}

	/**
	 * This sets the exit flag and interrupts the thread, so a thread blocked in wait() ends, and a
	 * later startThumThread starts a new thread.
	 */
	public void stopThumThread() {
		if (mAdapterThread != null) {
			mAdapterThread.stopThread();
			mAdapterThread.interrupt();
			mAdapterThread = null;
		}
	}

	/**
	 * Front inserts drop the oldest request once the counter reaches mMaxDeque: with the default
	 * 10 and a count of 9, one more makes 10, so the last item is removed and the count returns to
	 * 9.
	 */
	protected void addToLoadQueue(MediaItem obj, boolean inFront) {
		if (mMaxDeque == -1)
			return;

		synchronized (mDeque) {
			if (inFront) {
				mDeque.addFirst(obj);
				mRunningCount++;
				if (mRunningCount >= mMaxDeque) {
					mDeque.pollLast();
					mRunningCount--;
				}
			} else {
				mDeque.addLast(obj);
				mRunningCount++;
			}
			mDeque.notify();
		}
	}

	/**
	 * Runs on the worker outside the deque lock, so a slow download doesn't block getView. It
	 * returns true only when a bitmap got cached: with no local file it downloads, saves and
	 * caches the image; otherwise it caches a 128x128 thumbnail of the saved file.
	 */
	private boolean doWithDequeItem(MediaItem mediaItem) {
		final ForumUserInfo item = (ForumUserInfo) getItem(mediaItem.position);
		if (item == null) {
			return false;
		}

		if (mediaItem.type == UPDATE_ITEM) {
			if (item.isExistUserImage() == false) {
				final Bitmap bmp = HttpUtils.getBitmap(item.getUserImageUrl());
				if (bmp != null) {
					// save as PNG when the file name of the url mentions PNG
					boolean isPng = item.getUserImageUrl().substring(item.getUserImageUrl().lastIndexOf("/") + 1)
							.toUpperCase().contains("PNG");
					// For example, a url ending /img/face.png gives FACE.PNG and saves as PNG; a
					// url with no slash is checked whole, since lastIndexOf gives -1.
					BitmapUtils.saveBitmap(item.getUserImagePath(), bmp, isPng);
					ImageMemoryCache.get().addBitmapToMemory(item.getUserImagePath(), bmp);
					return true;
				}
			} else {
				final Bitmap bmp = BitmapUtils.createPictureThumbnail(item.getUserImagePath(), 128, 128);
				if (bmp != null) {
					ImageMemoryCache.get().addBitmapToMemory(item.getUserImagePath(), bmp);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Each UPDATE_ITEM refreshes the whole list; other codes are ignored.
	 */
	public static class AdapterHandler extends Handler {
		protected BaseAdapter mAdapterBase = null;

		AdapterHandler(BaseAdapter adapter) {
			mAdapterBase = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			int messageId = msg.what;

			switch (messageId) {
			case UPDATE_ITEM:
				mAdapterBase.notifyDataSetChanged();
				break;
			}
		}

	}

	private final class AdapterThread extends Thread {
		private boolean mbExit = false;
		private boolean mbRunning = false;

		public AdapterThread() {
			super("MediaAdapterThread");
			mbRunning = false;
		}

		@Override
		public void run() {
			boolean ret = false;
			MediaItem mediaItem = null;

			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			try {
				while (!mbExit) {
					mbRunning = true;
					// Polling and waiting share the lock that addToLoadQueue holds while it
					// notifies, so a request added between an empty poll and wait() is not missed.
					synchronized (mDeque) {
						do {
							mediaItem = (MediaItem) mDeque.pollFirst();
							if (mediaItem != null) {
								break;
							}
							// A null item is only returned on exit, and the loop ends before
							// doWithDequeItem would be called with it.
							if (mbExit) {
								mediaItem = null;
								break;
							}
							mDeque.wait();
						} while (true);
					}
					if (mediaItem == null) {
						break;
					}

					ret = doWithDequeItem(mediaItem);
					if (ret) {
						mHandler.sendEmptyMessage(UPDATE_ITEM);
					}
					mRunningCount--;
				} // end of while
			} catch (InterruptedException e) {

			}
			// Reached both on a normal exit and after an interrupt, since the catch falls through.
			mbRunning = false;
		}

		public void stopThread() {
			mbExit = true;
		}

		public boolean isRunning() {
			return mbRunning;
		}
	}

	private class ViewHolder {
		RoundImageView mUserIcon;
	}

	private class MediaItem {
		int position;
		int type;

		MediaItem(int pos, int typeNew) {
			position = pos;
			type = typeNew;
		}
	}
}
