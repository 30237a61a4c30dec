/*
 * Shows a forum comment list with name, time, text, avatar and a delete icon, and loads missing
 * avatars on one background worker. getView fills each row, and when ImageMemoryCache has no
 * avatar for the commenter, it starts the worker if needed and pushes the row position onto the
 * front of mDeque. The worker takes the newest request, downloads or thumbnails the avatar into
 * the cache, and posts UPDATE_ITEM to mHandler. The handler's notifyDataSetChanged rebinds the
 * rows so they find the bitmap. mDeque is the queue and the lock shared by both threads, and it
 * exists only after startThumThread, which getView calls before queuing.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;

import java.util.ArrayList;
import java.util.List;

public class ForumCommentListAdapter extends BaseAdapter {

	private static final int UPDATE_ITEM = 0x001;

	private List<ForumCommentInfo> mCommentList = new ArrayList<ForumCommentInfo>();
	private LayoutInflater mInflater;
	private Activity mActivity;
	private View.OnClickListener mClickListener = null;

	private int mMaxDeque = 10;// by default max num is 10
	private Deque<MediaItem> mDeque;
	/**
	 * Requests queued or in progress; the worker decrements it only after an item has been
	 * handled.
	 */
	private int mRunningCount;

	private AdapterThread mAdapterThread = null;
	/**
	 * Bound to the looper of the thread that constructs the adapter, so list refreshes never run
	 * on the worker.
	 */
	private AdapterHandler mHandler = new AdapterHandler(ForumCommentListAdapter.this);

	ForumCommentListAdapter(Activity activity) {
		this.mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
	}

	public void setOnClickListener(View.OnClickListener click) {
		mClickListener = click;
	}

	public void addForums(List<ForumCommentInfo> commentInfo) {
		for(int i=0; i<commentInfo.size(); i++) {
			this.mCommentList.add(commentInfo.get(i));
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first comment whose mID matches. An empty or null id returns without a
	 * refresh, while an id that matches nothing still notifies.
	 */
	public void delForum(String commentId) {
		if(TextUtils.isEmpty(commentId))
			return;
		
		for(int i=0; i<mCommentList.size(); i++) {
			ForumCommentInfo comment = mCommentList.get(i);
			if(commentId.equals(comment.mID)) {
				mCommentList.remove(comment);
				break;
			}
		}
		
		this.notifyDataSetChanged();
	}
	
	public void clear() {
		mCommentList.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCommentList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null outside 0..size-1, so a queued position that no longer exists after
		// delForum or clear is skipped by doWithDequeItem.
		if (position < 0 || mCommentList.size() == 0
				|| mCommentList.size() <= position)
			return null;

		return mCommentList.get(position);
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
			convertView = mInflater.inflate(R.layout.community_forum_comment_listitem, null);
			viewHolder.mUserIcon = (ImageView) convertView.findViewById(R.id.user_comment_icon);
			viewHolder.mUserName = (TextView) convertView.findViewById(R.id.user_comment_name);
			viewHolder.mPutTime = (TextView) convertView.findViewById(R.id.user_comment_puttime);
			viewHolder.mConnentView = (TextView) convertView.findViewById(R.id.user_comment);
			viewHolder.mDelView = (ImageView) convertView.findViewById(R.id.user_comment_del);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Both icons share mClickListener and carry the row position as tag, so the listener can
		// tell the row from the tag and the action from the clicked view.
		viewHolder.mUserIcon.setTag(position);
		viewHolder.mDelView.setTag(position);
		viewHolder.mUserIcon.setOnClickListener(mClickListener);
		viewHolder.mDelView.setOnClickListener(mClickListener);

		ForumCommentInfo commentInfo = (ForumCommentInfo) getItem(position);
		// The delete icon shows only on comments whose mUserID equals the stored user id; GONE
		// also frees its space in the row.
		String userId = AppPreference.get().getUserId();
		if(userId.equals(commentInfo.mUserID)) {
			viewHolder.mDelView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mDelView.setVisibility(View.GONE);
		}
		
		viewHolder.mUserName.setText(commentInfo.mUserName);
		viewHolder.mConnentView.setText(commentInfo.mContent);
		viewHolder.mPutTime.setText(commentInfo.mPubTime);
		
		Bitmap bmp = ImageMemoryCache.get().getBitmapFromMemory(commentInfo.getUserImagePath());
		if (bmp != null) {
			viewHolder.mUserIcon.setImageBitmap(bmp);
		} else {
			// Clearing the bitmap keeps a recycled row from showing the previous commenter's
			// avatar while the load runs.
			viewHolder.mUserIcon.setImageBitmap(null);
			// isAlive is true from start(), so the worker is started once and mDeque is not
			// replaced while it waits on it.
			if (mAdapterThread == null || !mAdapterThread.isAlive()) {
				startThumThread();
			}
			addToLoadQueue(new MediaItem(position, UPDATE_ITEM), true);
		}

		return convertView;
	}

	/**
	 * Each call builds a new deque and zeroes the counter, discarding pending requests; a worker
	 * is created and started only when mAdapterThread is null, which stopThumThread restores.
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
	 * This raises the flag and wakes the worker, which exits after its current item.
	 */
	public void stopThumThread() {
		if (mAdapterThread != null) {
			mAdapterThread.stopThread();
			mAdapterThread = null;
		}
	}

	/**
	 * Front inserts trim the back once the counter reaches mMaxDeque: with 10 and a count of 9,
	 * the new item makes 10, so pollLast drops the oldest and the count returns to 9. Back inserts
	 * are never trimmed. notify wakes a worker waiting on this deque.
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
	 * Called on the worker without holding the deque lock. The position is read against the
	 * current list, so after a removal it loads whatever comment now sits there. It returns true
	 * only when a bitmap reached the cache, which is what triggers a refresh.
	 */
	private boolean doWithDequeItem(MediaItem mediaItem) {
		final ForumCommentInfo commentInfo = (ForumCommentInfo) getItem(mediaItem.position);
		if (commentInfo == null) {
			return false;
		}
		
		if (mediaItem.type == UPDATE_ITEM) {
			if (commentInfo.isExistUserImage() == false) {
				final Bitmap bmp = HttpUtils.getBitmap(commentInfo.getUserImageUrl());
				if (bmp != null) {
					// save as PNG when the file name of the url mentions PNG
					boolean isPng = commentInfo.getUserImageUrl().substring(commentInfo.getUserImageUrl().lastIndexOf("/") + 1)
							.toUpperCase().contains("PNG");
					// For example, a url ending /a/face.png gives FACE.PNG and is saved as PNG; a
					// url without a slash is checked whole, since lastIndexOf returns -1.
					BitmapUtils.saveBitmap(commentInfo.getUserImagePath(), bmp, isPng);
					ImageMemoryCache.get().addBitmapToMemory(commentInfo.getUserImagePath(), bmp);
					return true;
				}
			} else {
				final Bitmap bmp = BitmapUtils.createPictureThumbnail(commentInfo.getUserImagePath(), 128, 128);
				if (bmp != null) {
					ImageMemoryCache.get().addBitmapToMemory(commentInfo.getUserImagePath(), bmp);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A static handler holding only the adapter it was given; each UPDATE_ITEM causes one full
	 * notifyDataSetChanged.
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
		/**
		 * Volatile so that a flag set by stopThread on another thread is seen by the worker's loop
		 * checks.
		 */
		private volatile boolean mbExit = false;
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
					// The poll, the exit check and wait() all sit under the lock that
					// addToLoadQueue and stopThread hold while notifying, so no wake-up falls
					// between an empty poll and the wait.
					synchronized (mDeque) {
						do {
							mediaItem = (MediaItem) mDeque.pollFirst();
							if (mediaItem != null) {
								break;
							}
							// An exit here leaves the item null, and the loop ends below.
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
					// Lowered after the item is handled, so the item in progress counts toward the
					// trimming limit in addToLoadQueue.
					mRunningCount--;
				} // end of while
			} catch (InterruptedException e) {

			}
			mbRunning = false;
		}

		/**
		 * If the worker is waiting and the queue still holds items, it takes one more and handles
		 * it before the while test sees the flag. With an empty queue, the mbExit check breaks
		 * with a null item and the thread ends.
		 */
		public void stopThread() {
			mbExit = true;
			synchronized (mDeque) {
				mDeque.notify();
			}
		}

		public boolean isRunning() {
			return mbRunning;
		}
	}

	private class ViewHolder {
		ImageView mUserIcon;
		ImageView mDelView;
		TextView mUserName;
		TextView mPutTime;
		TextView mConnentView;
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
