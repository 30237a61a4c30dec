/*
 * Binds a list of forum users to list rows and loads their avatars in the background. getView
 * picks a row layout from each entry's view type, tags clickable children with the row position
 * for one shared click listener, and shows a memory-cached avatar or a default image. On a cache
 * miss it makes sure a single worker thread exists and pushes a load request onto the front of a
 * bounded deque. The worker downloads or decodes the image into the memory cache, then posts a
 * message whose handler refreshes the whole list so the next bind finds the cached bitmap.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;

import java.util.ArrayList;
import java.util.List;

public class ForumUserListAdapter extends BaseAdapter {

	private Activity mActivity;
	/**
	 * Indexes in this list are the row positions used by getItem, the view tags and MediaItem.
	 */
	private List<ForumUserInfo> mUserList = new ArrayList<ForumUserInfo>();
	private LayoutInflater mInflater;
	private android.view.View.OnClickListener mClickListener = null;
	
	/**
	 * Cap used to trim the load deque; -1 turns queuing off, and startThumThread raises any value
	 * below 2 to 16.
	 */
	private int mMaxDeque = 10;
	/**
	 * Counts requests added but not yet finished: incremented under the deque lock when one is
	 * added, decremented by the worker after each item.
	 */
	private int mRunningCount = 0;
	private AdapterThread mAdapterThread = null;
	/**
	 * A Handler made without a Looper binds to the thread that builds it, so list refreshes run on
	 * the thread that constructed this adapter.
	 */
	private AdapterHandler mHandler = new AdapterHandler(this);
	private static final int UPDATE_ITEM = 1;
	/**
	 * Stays null until startThumThread runs, so addToLoadQueue must not be reached before that.
	 */
	private Deque<MediaItem> mDeque;
	
	
	ForumUserListAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
	}
	
	public void setOnClickListener(android.view.View.OnClickListener listener) {
		mClickListener = listener;
	}
	
	/**
	 * Null entries are ignored; each accepted entry triggers its own refresh.
	 */
	public void addForum(ForumUserInfo forum) {
		if (forum != null ) {
			mUserList.add(forum);
			notifyDataSetChanged();
		}
	}
	
    /**
     * Appends all entries in order and refreshes once at the end rather than once per entry.
     */
    public void addForums( List<ForumUserInfo> forumList ) {
    	for ( int i=0; i<forumList.size(); i++) {
    		mUserList.add(forumList.get(i));
    	}
    
    	notifyDataSetChanged();
    }
    
    /**
     * Updates every entry with this id, not just the first; follow 1 and 2 are stored as given, 3
     * becomes status 0, and any other value leaves the status unchanged but still refreshes.
     */
    public void updateFollow( String userid, int follow) {
    	if (TextUtils.isEmpty(userid)) {
    		return;
    	}
    	
    	for ( int i=0; i< mUserList.size(); i++ ) {
    		ForumUserInfo forumUserInfo = mUserList.get(i);
    		if (forumUserInfo == null) {
    			continue;
    		}
    		
    		if (userid.equals(forumUserInfo.mUserID)) {
    			if ( follow == 1 ) {
    				forumUserInfo.mFollowStatus = 1;
    				
    			} else if ( follow == 2){
    				forumUserInfo.mFollowStatus = 2;
    				
    			} else if (follow == 3) {
    				forumUserInfo.mFollowStatus = 0;
    			}
    		}
    	}
    	
    	notifyDataSetChanged();
    }
    
    public void clear() {
    	mUserList.clear();
    	notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		return mUserList.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Out-of-range positions, including any position on an empty list, give null instead of
		// throwing.
		if (arg0 < 0 || mUserList.size() == 0 || mUserList.size() <= arg0) {
			return null;
		}
		return mUserList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Row ids are just positions, so they change when entries are inserted or cleared.
		return arg0;
	}

	@Override
	public View getView(final int arg0, View convertView, ViewGroup arg2) {
		View v = null;
		ViewHolder holder = null;
		
		// New rows inflate the layout and cache both frames in the tag; recycled rows reuse the
		// holder, so every field set below must be set again on each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.community_forum_userlist_item, null);
			
			holder.mExtendFrame = ((ViewGroup)v.findViewById(R.id.community_forum_userlist_extends));
			holder.mBodyFrame = ((ViewGroup)v.findViewById(R.id.community_forum_userlist_body));
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			v = convertView;
		}
		
		holder.mBodyFrame.findViewById(R.id.user_icon).setVisibility(View.VISIBLE);
		final ForumUserInfo forumUserInfo = (ForumUserInfo)getItem(arg0);
		// Type 0 is a user row with name, a follow label and avatar, laid out at a fixed height.
		if ( forumUserInfo.mViewType == 0) {
			holder.mExtendFrame.setVisibility(View.GONE);
			holder.mBodyFrame.setVisibility(View.VISIBLE);
			
			Resources resource = holder.mBodyFrame.getResources();
			DisplayMetrics dm = resource.getDisplayMetrics();
			// Sizes are in dp converted to pixels: at density 2.0 the row is 120 px tall with 20
			// px side padding.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(dm.density * 60f) );
			holder.mBodyFrame.setLayoutParams(params);
			holder.mBodyFrame.setPadding( (int)(dm.density * 10f ), 0, (int)(dm.density * 10f), 0);
			
			holder.mBodyFrame.findViewById(R.id.user_info_ll).setVisibility(View.VISIBLE);
			((TextView)holder.mBodyFrame.findViewById(R.id.user_name)).setText( forumUserInfo.mUserName);
			
			holder.mBodyFrame.findViewById(R.id.user_time).setVisibility(View.GONE);
			
			// Status -1, 0 and 1 each choose a different label string; other values leave the
			// label as the recycled view had it.
			if ( forumUserInfo.mFollowStatus == -1) {
				holder.mBodyFrame.findViewById(R.id.user_opt).setVisibility(View.VISIBLE);
				((TextView)holder.mBodyFrame.findViewById(R.id.user_opt)).setText(R.string.forum_user_chakan);
				
			} else if ( forumUserInfo.mFollowStatus == 0) {
				holder.mBodyFrame.findViewById(R.id.user_opt).setVisibility(View.VISIBLE);
				((TextView)holder.mBodyFrame.findViewById(R.id.user_opt)).setText(R.string.forum_weiguanzhu);
				
			} else if ( forumUserInfo.mFollowStatus == 1) {
				holder.mBodyFrame.findViewById(R.id.user_opt).setVisibility(View.VISIBLE);
				((TextView)holder.mBodyFrame.findViewById(R.id.user_opt)).setText(R.string.forum_yiguanzhu);
			}

			holder.mBodyFrame.findViewById(R.id.user_opt).setOnClickListener(mClickListener);
			holder.mBodyFrame.findViewById(R.id.user_info_ll).setOnClickListener(mClickListener);
			
			// The position stored as the tag lets the shared click listener tell which row and
			// which child was tapped.
			holder.mBodyFrame.findViewById(R.id.user_opt).setTag(Integer.valueOf(arg0));
			holder.mBodyFrame.findViewById(R.id.user_info_ll).setTag(Integer.valueOf(arg0));
			
			holder.mBodyFrame.findViewById(R.id.user_icon).setOnClickListener(mClickListener);
			holder.mBodyFrame.findViewById(R.id.user_icon).setTag(Integer.valueOf(arg0));
			// The local image path is the cache key, the same key doWithDequeItem stores under.
			Bitmap userImage = ImageMemoryCache.get().getBitmapFromMemory(forumUserInfo.getUserImagePath());
			
			if (userImage != null) {
				((ImageView)holder.mBodyFrame.findViewById(R.id.user_icon)).setImageBitmap(userImage);
			} else {
				((ImageView)holder.mBodyFrame.findViewById(R.id.user_icon)).setImageResource( R.drawable.ic_user_default);
				
				// Starting the thread first also creates the deque that addToLoadQueue locks on.
				if (mAdapterThread==null || !mAdapterThread.isRunning()) {
	                startThumThread();
	            }
	            // Queued at the front so the rows bound most recently, usually the visible ones,
	            // load first.
	            addToLoadQueue(new MediaItem(arg0, MediaItem.THUMNAIL_LOAD), true);
				
			}
			
		} else if ( forumUserInfo.mViewType == 1) {
			// Type 1 shows only the avatar, hiding the name block and the action label.
			holder.mExtendFrame.setVisibility(View.GONE);
			holder.mBodyFrame.setVisibility(View.VISIBLE);
			
			holder.mBodyFrame.findViewById(R.id.user_info_ll).setVisibility(View.GONE);
			holder.mBodyFrame.findViewById(R.id.user_opt).setVisibility(View.GONE);
			holder.mBodyFrame.findViewById(R.id.user_icon).setOnClickListener(mClickListener);
			holder.mBodyFrame.findViewById(R.id.user_icon).setTag(Integer.valueOf(arg0));
			Bitmap userImage = ImageMemoryCache.get().getBitmapFromMemory(forumUserInfo.getUserImagePath());
			
			if (userImage != null) {
				((ImageView)holder.mBodyFrame.findViewById(R.id.user_icon)).setImageBitmap(userImage);
			} else {
				((ImageView)holder.mBodyFrame.findViewById(R.id.user_icon)).setImageResource(R.drawable.ic_user_default);
				
				if (mAdapterThread==null || !mAdapterThread.isRunning()) {
	                startThumThread();
	            }
	            addToLoadQueue(new MediaItem(arg0, MediaItem.THUMNAIL_LOAD), true);
				
			}
			
		} else if ( forumUserInfo.mViewType == 2) {
			// Type 2 shows the extension frame emptied of any children left from a previous bind,
			// and hides the body.
			holder.mExtendFrame.setVisibility(View.VISIBLE);
			holder.mBodyFrame.setVisibility(View.GONE);
			
			holder.mExtendFrame.removeAllViews();
			
		} else if ( forumUserInfo.mViewType == 3) {
			// Type 3 is a notice row: name joined with the notice text, plus the notice time.
			holder.mExtendFrame.setVisibility(View.GONE);
			holder.mBodyFrame.setVisibility(View.VISIBLE);
			
			Resources resource = holder.mBodyFrame.getResources();
			DisplayMetrics dm = resource.getDisplayMetrics();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(dm.density * 60f) );
			holder.mBodyFrame.setLayoutParams(params);
			holder.mBodyFrame.setPadding( (int)(dm.density * 10f ), 0, (int)(dm.density * 10f), 0);
			
			holder.mBodyFrame.findViewById(R.id.user_info_ll).setVisibility(View.VISIBLE);
			((TextView)holder.mBodyFrame.findViewById(R.id.user_name)).setText( forumUserInfo.mUserName + forumUserInfo.mNoticeContent);
			((TextView)holder.mBodyFrame.findViewById(R.id.user_time)).setText( forumUserInfo.mNoticeTime);
			
			
			if (forumUserInfo.mFollowStatus == 0) {
				// A status-0 notice hides the icon with INVISIBLE; getView makes it visible again
				// before each row is bound.
				holder.mBodyFrame.findViewById(R.id.user_icon).setVisibility(View.INVISIBLE);
				holder.mBodyFrame.findViewById(R.id.user_opt).setVisibility(View.GONE);
				
			} else if ( forumUserInfo.mFollowStatus == 1) {
				// Status 1 and 2 show the same label; any status outside 0 to 2 hides it.
				holder.mBodyFrame.findViewById(R.id.user_opt).setVisibility(View.VISIBLE);
				((TextView)holder.mBodyFrame.findViewById(R.id.user_opt)).setText(R.string.forum_user_chakan);
				
			} else if ( forumUserInfo.mFollowStatus == 2) {
				holder.mBodyFrame.findViewById(R.id.user_opt).setVisibility(View.VISIBLE);
				((TextView)holder.mBodyFrame.findViewById(R.id.user_opt)).setText(R.string.forum_user_chakan);
				
			} else {
				holder.mBodyFrame.findViewById(R.id.user_opt).setVisibility(View.GONE);
			}

			// Click listeners on the label and name block are attached only for positive statuses.
			if ( forumUserInfo.mFollowStatus > 0 ) {
				holder.mBodyFrame.findViewById(R.id.user_opt).setOnClickListener(mClickListener);
				holder.mBodyFrame.findViewById(R.id.user_info_ll).setOnClickListener(mClickListener);
				
			}
			
			holder.mBodyFrame.findViewById(R.id.user_opt).setTag(Integer.valueOf(arg0));
			holder.mBodyFrame.findViewById(R.id.user_info_ll).setTag(Integer.valueOf(arg0));
			
			holder.mBodyFrame.findViewById(R.id.user_icon).setOnClickListener(mClickListener);
			holder.mBodyFrame.findViewById(R.id.user_icon).setTag(Integer.valueOf(arg0));
			Bitmap userImage = ImageMemoryCache.get().getBitmapFromMemory(forumUserInfo.getUserImagePath());
			
			if (userImage != null) {
				((ImageView)holder.mBodyFrame.findViewById(R.id.user_icon)).setImageBitmap(userImage);
			} else {
				((ImageView)holder.mBodyFrame.findViewById(R.id.user_icon)).setImageResource( R.drawable.ic_user_default);
				
				if (mAdapterThread==null || !mAdapterThread.isRunning()) {
	                startThumThread();
	            }
	            addToLoadQueue(new MediaItem(arg0, MediaItem.THUMNAIL_LOAD), true);
				
			}
		}
		
		return v;
	}
	
	
	private class ViewHolder {
		ViewGroup mExtendFrame;
		ViewGroup mBodyFrame;
	}
	

    /**
     * 开启处理图片的线程
     */
    public void startThumThread() {
    	// Keeps the trim check in addToLoadQueue meaningful, since a cap below 2 would drop each
    	// item as soon as it is added.
    	if (mMaxDeque < 2) {
    		mMaxDeque = 16;
    	}
    	
        // A fresh deque is made with each new thread, so items queued before a stop are dropped;
        // the running thread keeps the deque it was started with.
        // The thread is reused when the reference is still set, even if isRunning() is false; only
        // stopThumThread clears it so a new one can be made.
        if (mAdapterThread == null) {
            mDeque = new Deque<MediaItem>(mMaxDeque);
            mRunningCount = 0;
            mAdapterThread = new AdapterThread();
            mAdapterThread.start();
        }
    }
    
    /**
     * 停止处理图片的线程, 但是不刷新界面,  
     */
    public void stopThumThread() {
    	if (mAdapterThread != null) {
    		mAdapterThread.stopThread();
    		mAdapterThread = null;
    	}
    }

    /**
     * 加入加载队列; toFront 为 true 时插到队首, 队列满时丢弃队尾
     */
    protected void addToLoadQueue(MediaItem item, boolean toFront) {
    	// With the cap at -1 requests are dropped silently and no thread is woken.
    	if (mMaxDeque == -1) {
    		return;
    	}
    	
    	synchronized (mDeque) {
    		if (toFront) {
    			mDeque.addFirst(item);
    			mRunningCount++;
    			// Front additions evict from the back once the count reaches the cap: with cap 10,
    			// the tenth pending request pushes the count to 10, the oldest at the tail is
    			// removed, and the count returns to 9.
    			if (mRunningCount >= mMaxDeque) {
    				mDeque.pollLast();
    				mRunningCount--;
    			}
    		} else {
    			mDeque.addLast(item);
    			mRunningCount++;
    		}
    		// Wakes the worker if it is blocked waiting on an empty deque.
    		mDeque.notify();
    	}
    }
	
    /**
     * 后台的线程
     */
    private final class AdapterThread extends Thread {
        /**
         * Volatile because stopThread sets it from another thread while run reads it.
         */
        private volatile boolean mbExit = false;
        private boolean mbRunning = false;
        /**
         * Captured when the thread is constructed, so startThumThread must assign mDeque before
         * creating the thread.
         */
        private final Deque<MediaItem> mThreadDeque = mDeque;
        
        public AdapterThread() {
            super("MediaAdapterThread");
            
            mbRunning = false;
        }

        @Override
        public void run() {
            // Background priority keeps image decoding and network work from competing with the UI
            // thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                while (!mbExit) {
                    mbRunning = true;

                    MediaItem item;
                    synchronized (mThreadDeque) {
                        // Loops rather than waiting once, so a wakeup with an empty deque goes
                        // back to waiting; stopThread notifies so the wait ends on exit.
                        while ((item = (MediaItem)mThreadDeque.pollFirst()) == null && !mbExit) {
                        	mThreadDeque.wait();
                        }
                    }

                    // Refreshes only when a bitmap was actually added to the cache; failed loads
                    // cause no redraw.
                    if (doWithDequeItem(item)) {
                        mHandler.sendEmptyMessage(UPDATE_ITEM);
                    }
                    --mRunningCount;
                }
            } catch (InterruptedException e) {
            }
            
            mbRunning = false;
        }

        /**
         * Sets the flag before notifying, under the same lock the worker waits on, so a waiting
         * worker rechecks the flag and leaves its wait loop.
         */
        public void stopThread() {
            mbExit = true;
            synchronized (mThreadDeque) {
                mThreadDeque.notify();
            }
        }

        public boolean isRunning() {
            return mbRunning;
        }
    }
    
    
    /**
     * 处理队列中每一项
     */
    private boolean doWithDequeItem( MediaItem medieaItem) {
    	// The user is resolved when the item is queued, so a later clear or reorder of the list
    	// does not change which avatar loads; a null user loads nothing.
    	final ForumUserInfo forumUserInfo = medieaItem.info;
    	if (forumUserInfo == null) {
    		return false;
    	}
    	
        // Thumbnail loading is the only request type handled; anything else returns false.
        if ( medieaItem.type == MediaItem.THUMNAIL_LOAD ) {
        	// With no image file on disk it downloads and saves one; otherwise it decodes a
        	// reduced copy from the saved file.
        	if (!forumUserInfo.isExistUserImage()) {
        		Bitmap bitmap = HttpUtils.getBitmap(forumUserInfo.getUserImageUrl());
    			if (bitmap != null) {
    				// Checks the last path segment of the URL, uppercased, for "PNG": a URL ending
    				// in face.png gives FACE.PNG, so the file is saved as PNG.
    				boolean isPng = 
    						forumUserInfo.getUserImageUrl().substring(forumUserInfo.getUserImageUrl().lastIndexOf("/") + 1).toUpperCase().contains("PNG");
    				BitmapUtils.saveBitmap(forumUserInfo.getUserImagePath(), bitmap, isPng);
    				ImageMemoryCache.get().addBitmapToMemory(forumUserInfo.getUserImagePath(), bitmap);
    				return true;
    			}

        	} else {
        		// Decodes the saved file at 128 by 128 so the cached copy stays small.
        		Bitmap bitmap = BitmapUtils.createPictureThumbnail(forumUserInfo.getUserImagePath(),128,128);
        		if (bitmap != null) {
        			ImageMemoryCache.get().addBitmapToMemory(forumUserInfo.getUserImagePath(), bitmap);
        			return true;
        		}
        	}
        }
        return false;
    }

    /**
     * 处理Adapter中的图片的Handler, 刷新整个数据集
     */
    public static class AdapterHandler extends Handler {
    	/**
    	 * Held as the base type so the handler only needs notifyDataSetChanged.
    	 */
    	protected BaseAdapter mAdapterBase;
    	
        AdapterHandler(BaseAdapter adapter) {
        	mAdapterBase = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Every successful load refreshes the whole list; other message codes are ignored.
            case UPDATE_ITEM:
            	mAdapterBase.notifyDataSetChanged();
            	break;
            }
        }
    }
    
    /**
     * A load request; the user entry is looked up from the position when the request is built.
     */
    private class MediaItem {
    	static final int THUMNAIL_LOAD = 1;

        MediaItem(int pos, int type) {
            position = pos;
            this.type = type;
            info = (ForumUserInfo)getItem(pos);
        }
        
        ForumUserInfo info;
        int position;
        int type;
    }
}
