/*
 * Feeds a list with device media rows that show a thumbnail and title, except the playing row,
 * which hides its thumbnail area and hosts one shared VideoPlayerView. Thumbnails missing from the
 * memory cache are queued as MediaItem requests in a bounded deque. One background
 * MediaAdapterThread takes them newest first, loads each into the cache and posts message 1
 * through MediaAdapterHandler so the list redraws. mPlayPosition ties rows to playback, with -1
 * meaning no row plays. startPaly moves the player into the chosen row through setVideoLayout
 * before opening the stream.
 */
package com.britelix.ucam_twz.device;

import android.app.Activity;
import android.content.Context;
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
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceMediaListAdapter extends BaseAdapter{
	
	private Activity 					mActivity;
	/**
	 * Created once in the constructor and moved into whichever row plays, so every row shares the
	 * same player and its listeners.
	 */
	public VideoPlayerView   mPlayerView;
	private LayoutInflater 				mInflater;
	private List<DeviceMediaInfo> 		mMediaList 		= new ArrayList<DeviceMediaInfo>();
	private View.OnClickListener		mClickListener	= null;
	
	/**
	 * Index into mMediaList of the row holding the player, or -1 when none does; getView compares
	 * each position with it to choose the video or thumbnail layout.
	 */
	public  int 	mPlayPosition 				    = -1;
	/**
	 * Capacity of the thumbnail deque, and the pending count at which a head insert drops the
	 * oldest request.
	 */
	private int		mMaxDeque						= 10;
	
	public static class DeviceMediaInfo implements Serializable{

		private String 					mDataUrl;
		public String 					mTitle;
		
		private String 					mThumbUrl;  		//缩略图的网络地址
		public	String 					mThumbPath;			//缩略图本地存储地址

		public void    setThumbUrl(Context content, String strUrl)
		{
			if (TextUtils.isEmpty(strUrl))
			{
				return;
			}
			
			mThumbUrl = strUrl;

			try
			{
				mThumbPath = MainUtils.getCachePath(content)
						+"/thumb"
						+ mThumbUrl.substring(mThumbUrl.lastIndexOf("/"))
						+ "s";				//在文件名后追加字母s作为本地缩略图的保存文件名
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		public String	getThumbUrl()
		{
			return mThumbUrl;
		}
		
		/**
		 * False when no path was derived, which sends doWithDequeItem down its download branch.
		 */
		public boolean	isExistThumb()
		{
			if(TextUtils.isEmpty(mThumbPath))return false;
			return new File(mThumbPath).exists();
		}
		
		public String	getThumbPath()
		{
			return mThumbPath;
		}
		
		public void    setDataUrl(Context content, String dataUrl)
		{
			// Null or empty URLs are ignored, so any earlier value is kept.
			if (TextUtils.isEmpty(dataUrl))
			{
				return;
			}
			mDataUrl = dataUrl;
		}
		
		public String	getDataUrl()
		{
			return mDataUrl;
		}

	}
	
	/**
	 * Builds the shared player with its controls and wires its listeners once, for the adapter's
	 * lifetime.
	 */
	DeviceMediaListAdapter(Activity context)
	{
		mActivity       = context;
		mInflater       = LayoutInflater.from(mActivity);
		mPlayerView		= new VideoPlayerView(mActivity);
		
		//初始化播放控件
		mPlayerView.initVideoView(true);
		mPlayerView.initCtrlView(true, true, true, true);
		//播放结束监听
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener()
		{
			@Override
			public void onStatus(int statusCode, long statusMsg)
			{
				switch (statusCode)
				{
				// Both handled status codes run the same teardown: close the player, clear the
				// playing row so it shows its thumbnail again, and force portrait; other codes are
				// ignored.
				case 10001:
					mPlayerView.close();
					mPlayPosition	= -1;
					notifyDataSetChanged();
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					break;
				case 10002:
					mPlayerView.close();
					mPlayPosition	= -1;
					notifyDataSetChanged();
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					break;
				default:
					break;
				}
			}
		});

		// 监听 VideoPlayer 长按
		mPlayerView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		// 监听 Ctrl 控件点击
		mPlayerView.setOnCtrlListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					// 最大化切换
					case R.id.video_maxplay:
					{
						// Toggles orientation from the current configuration; values other than
						// portrait or landscape do nothing.
						int orien	= mActivity.getResources().getConfiguration().orientation;
						if (orien == Configuration.ORIENTATION_LANDSCAPE)
						{
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
						}
						else if (orien == Configuration.ORIENTATION_PORTRAIT)
						{
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							mPlayerView.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
						}
					} break;

					// 点击关闭按钮
					case R.id.video_maxcanale:
					{
						//退出全屏
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					} break;

					case R.id.video_play:
					{
						// isPause is true only while a row owns the player and it is not playing,
						// so this resumes a paused row and otherwise pauses.
						if (isPause())
						{
							startPlay();
						}
						else
						{
							pausePlay();
						}
					} break;
				}
			}
		});
	}
	
	public		void		addMedias(List<DeviceMediaInfo> mediaList)
	{
		// Appends in the given order without checking for duplicates, then refreshes once for the
		// batch.
		for(int i = 0; i < mediaList.size(); i++)
		{
			//这里可以判断item是否已经在list里面了
			
			mMediaList.add(mediaList.get(i));
		}
		notifyDataSetChanged();
	}
	
	public		void		addMedia(DeviceMediaInfo info)
	{
		mMediaList.add(info);
		notifyDataSetChanged();
	}
	public		void		delMedia(DeviceMediaInfo info)
	{
		// Playback stops whichever item is deleted, because removal shifts later indices and
		// mPlayPosition could then name a different row.
		stopPlay();
		mPlayPosition	= -1;
		mMediaList.remove(info);
		notifyDataSetChanged();
	}
	
	public		void		clear()
	{
		// The player is closed only when a row owns it; the list is emptied either way.
		if (mPlayPosition > -1)
		{
			stopPlay();
		}
		mMediaList.clear();
		notifyDataSetChanged();
	}
	
	public void	setOnClickListener(View.OnClickListener clickListener)
	{
		mClickListener	= clickListener;
	}
	
	@Override
	public int getCount() {
		return mMediaList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range, negative or empty-list positions return null rather than throwing;
		// startPaly, setVideoLayout and doWithDequeItem all test for that null.
		if(position < 0) return null;
		if(mMediaList.size() == 0) return null;
		if(mMediaList.size() <= position) return null;
		return mMediaList.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View rowView		= convertView;
		ViewHolder holder; 
		
		if (convertView == null) {

			holder 			= new ViewHolder();
			rowView 		= mInflater.inflate(R.layout.activity_device_guide_item, null);
			holder.mBodyFrame = (ViewGroup) rowView.findViewById(R.id.device_list_item);
			
			rowView.setTag(holder);
		}
		else
		{	
			holder 			= (ViewHolder)convertView.getTag();
		}

		DeviceMediaInfo	item		= (DeviceMediaInfo)getItem(position);
		
		// Each row's media area is 9/16 of the screen's shorter side minus 14 dp; e.g. 1080 px
		// wide at density 3 gives (1080 - 42) * 9 / 16 = 583 px.
		DisplayMetrics dm=mActivity.getResources().getDisplayMetrics();
		int minDpi=Math.min(dm.heightPixels, dm.widthPixels);
		float pixPerDp=dm.density;//一个dp有多少适配屏幕的像素pix
		int minLeftDp=(int)(pixPerDp*7*2);
		int minAll=minDpi-minLeftDp;
		int itemHeight=minAll*9/16;
		View llMediaView=holder.mBodyFrame.findViewById(R.id.device_media_ll);
		LinearLayout.LayoutParams param=
	    		(LinearLayout.LayoutParams) llMediaView.getLayoutParams();
		param.height=itemHeight;
		llMediaView.setLayoutParams(param);
		// Only visibility is switched here; the player itself is attached by setVideoLayout, and
		// the playing row skips rebinding its title and thumbnail.
		if( mPlayPosition>-1 && position==mPlayPosition){//当前播放视频，隐藏截图布局，显示视频布局
			if(holder.mBodyFrame.findViewById(R.id.device_thumb_ll)
	                    .getVisibility()!=View.GONE){
	    		holder.mBodyFrame.findViewById(R.id.device_thumb_ll).
	    	   	   			setVisibility(View.GONE);
			}
			if(holder.mBodyFrame.findViewById(R.id.device_video_frame_ll)
					.getVisibility()!=View.VISIBLE){
				holder.mBodyFrame.findViewById(R.id.device_video_frame_ll).
				      setVisibility(View.VISIBLE);
			}
		}else{
			if(holder.mBodyFrame.findViewById(R.id.device_video_frame_ll)
					.getVisibility()!=View.GONE){
				holder.mBodyFrame.findViewById(R.id.device_video_frame_ll)
				.setVisibility(View.GONE);
			}
			if(holder.mBodyFrame.findViewById(R.id.device_thumb_ll)
					.getVisibility()!=View.VISIBLE){
				holder.mBodyFrame.findViewById(R.id.device_thumb_ll)
			          .setVisibility(View.VISIBLE);
			}
			TextView tvTit=(TextView) holder.mBodyFrame.
					findViewById(R.id.device_media_title);
		    tvTit.setText(item.mTitle);
		    
		    RoundImageView ivThum=(RoundImageView) holder.mBodyFrame.
		    		findViewById(R.id.device_thum);
		    ivThum.setRoundMode(2);
		    ivThum.setRound(6);
		    // The placeholder goes in first so a recycled row never shows another item's bitmap
		    // while its own loads.
		    ivThum.setImageResource(R.drawable.ic_forum_list_bg);
		    Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(item.getThumbPath()); 
		    if(bitmap!=null){
		    	ivThum.setImageBitmap(bitmap);
		    }else{
		    	// Starts the loader lazily on the first cache miss, and again once it has ended.
		    	if(mAdapterThread==null||!mAdapterThread.isAlive()){
		    		startThumThread();
		    	}
		    	// Head insertion makes the rows drawn most recently load first; each redraw of a
		    	// row still missing its thumbnail queues another request.
		    	addToLoadQueue(new MediaItem(position,MediaItem.L_THUMB_TYPE),true);
		    }
		}

		return rowView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder
	{
		ViewGroup		mBodyFrame;
	}
	
	/**
	 * Holds a list position rather than the item, so the item is looked up again when the request
	 * is processed.
	 */
	private class MediaItem{
		static final int L_THUMB_TYPE = 1;
		int position;//view位置
		int type;//需要加载的类型
		MediaItem(int p, int t)
		{
			position=p;
			type=t;
		}
	}
	
	/**
	 * Shared by the UI and loader threads; its contents are touched under synchronized(mDeque),
	 * which is also the wait/notify monitor.
	 */
	private Deque<MediaItem> mDeque;
	/**
	 * Pending request count that bounds the deque: raised on each add, lowered when the loader
	 * finishes one or an add drops the tail.
	 */
	private int mRunningCount;
	private MediaAdapterThread mAdapterThread=null;
	/**
	 * Created on the thread that builds the adapter, so its notifyDataSetChanged calls run there.
	 */
	private MediaAdapterHandler mHandler=new MediaAdapterHandler(this);

	/**
	 * Must run before addToLoadQueue, which locks on the mDeque created here; getView calls it
	 * before queuing on a cache miss.
	 */
	public void	startThumThread(){
    	if(mMaxDeque<2){
    		mMaxDeque = 16;//最多队列数
    	}
    	// The queue is made once and kept, so requests queued before a restart are still loaded.
    	if(mDeque==null){
    		mDeque = new Deque<MediaItem>(mMaxDeque);
    		mRunningCount = 0;
    	}
    	if(mAdapterThread==null||!mAdapterThread.isAlive()){
    		mAdapterThread= new MediaAdapterThread();
    		mAdapterThread.start();
    	}
	}
	/**
	 * The thread finishes any item in progress, then exits; the next cache miss in getView starts
	 * a new one.
	 */
	public void	stopThumThread(){
		if(mAdapterThread!=null){
			mAdapterThread.stopThread();
			mAdapterThread=null;
		}
	}
	/**
	 * Example: capacity 10 with 10 pending, an eleventh head insert drops the tail so 10 remain.
	 * notify wakes the loader if it is waiting.
	 */
	protected void addToLoadQueue(MediaItem item,boolean inFirst){
		if(mMaxDeque==-1) return;//不缓存
		synchronized (mDeque) {
			if(inFirst){
				mDeque.addFirst(item);
                if(mRunningCount>=mMaxDeque){//压栈，删除最先进
                	mDeque.pollLast();
                	--mRunningCount;//压栈
                }
			}else{
				mDeque.addLast(item);
			}
			mDeque.notify();
		}
		++mRunningCount;//此因为多线程，可能随时pollfirst
	}
  //用于处理队列中非空是需要处理的item信息，并刷新ui显示
    private boolean doWithDequeItem(MediaItem item){
		DeviceMediaInfo entry=(DeviceMediaInfo) getItem(item.position);
		if(entry==null) return false;
		if(!entry.isExistThumb()){
			Bitmap bitmap = HttpUtils.getBitmap(entry.getThumbUrl());
			if(bitmap!=null){
				boolean isPng=entry.getThumbUrl().substring(
						entry.getThumbUrl().lastIndexOf("/")+1).
								toUpperCase().contains("PNG");
				BitmapUtils.saveBitmap(
						entry.getThumbPath(),bitmap,isPng);
				ImageMemoryCache.get().addBitmapToMemory(
	    			entry.getThumbPath(), bitmap);
				return true;
			}
			return false;
		}
		
		int w=960,h=540;
		Bitmap newBitmap = BitmapUtils.createPictureThumbnail(
				entry.getThumbPath(),w,h);
		if(newBitmap!=null){
			ImageMemoryCache.get().addBitmapToMemory(
					entry.getThumbPath(), newBitmap);
			return true;
		}
    	return false;
    }
	public static class MediaAdapterHandler extends Handler{
    	protected BaseAdapter mAdapterBase;
    	MediaAdapterHandler(BaseAdapter b){
    		mAdapterBase=b;
    	}
		@Override
        public void handleMessage(Message msg) {
           switch(msg.what){
              case 1:
            	  mAdapterBase.notifyDataSetChanged();
            	  break;
           }
        }
     }
	/**
	 * The single consumer of mDeque; it lowers the process priority so loading competes less with
	 * the UI.
	 */
	private final class MediaAdapterThread extends Thread{
	    	private volatile boolean mbExit = false;
	    	private boolean mbRunning = false;
	    	public MediaAdapterThread()
	    	{
	    		super("MediaAdapterThread");
	    		mbRunning = false;
	    	}
	    	@Override
	    	public void run(){
	    		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	    		MediaItem item;
	            try {
	            	// Runs until stopThread sets mbExit and wakes the wait.
	            	while(mbExit!=true) {
	            		mbRunning = true;
						// 检查队列
	                   synchronized (mDeque) {
	                       // stopThread sets mbExit under this same lock before notifying, so a
	                       // waiting loop wakes, sees it and leaves with item null.
	                       while((item = mDeque.pollFirst()) == null && mbExit != true) {
	                           mDeque.wait();
	                       }
	                   }
	                   // A null item here only means exit was requested while the queue was empty.
	                   if (item == null) break;
						// 处理缩略信息, 成功则刷新ui
						try{
							if(doWithDequeItem(item)){
								mHandler.sendEmptyMessage(1);
							}
						}catch (Exception e) {
						}
	                    --mRunningCount;
	                }
	            } catch (Exception e) {
	            }
            mbRunning = false;
	    	}
	    	public void stopThread()
	    	{
	    		synchronized (mDeque) {
	    			mbExit = true;
	    			mDeque.notify();
	    		}
	    	}
	    	public boolean isRunning()
	    	{
	    		return mbRunning;
	    	}
	    }
		/*
	   视频播放
	 */
	public void startPaly(AbsListView mListView, int listViewItemPosition)
	{
		// Offline it only shows a toast and changes no state.
		if (!WiFiManager.isNetworkAvailable(mActivity))		//如果未连接网络, 显示TOAST提示
		{
			Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
			return;
		}

		// 如果指定超出范围, 开始或者需要最后个播放
		int	itemCount	= getCount();
		if (itemCount > 0)
		{
			if (listViewItemPosition < -1)
			{
				listViewItemPosition = 0;
			}
			else if (listViewItemPosition > itemCount - 1)
			{
				listViewItemPosition = itemCount - 1;
			}
		}
		else
		{
			listViewItemPosition	= -1;
		}

		DeviceMediaInfo Title		= (DeviceMediaInfo)getItem(listViewItemPosition);
		if (Title == null)
		{
			return;
		}
		// 判断是否需要切换播放位置
		if (mPlayPosition != listViewItemPosition)
		{

			//先切换再放置视频视图（因为若是列表重新计算，则会清除所有视频视图）
			mPlayPosition	= listViewItemPosition;			//设置当前播放位置
			//把mPlayerView附加至新父窗口
			setVideoLayout(mListView, true);
		}

		mPlayerView.open(
				Title.getDataUrl(),
				"video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=1"
		);
	}

	public void startPlay()
	{
		mPlayerView.play();
	}

	public void pausePlay()
	{
		mPlayerView.pause();
	}

	public int getPlayPosition()
	{
		return mPlayPosition;
	}
	/**
	 * 暂停并隐藏
	 * */
	public void pauseHide(){
		// Unlike stopPlay, the stream stays open and orientation is untouched; clearing
		// mPlayPosition makes getView hide the video frame and show the thumbnail again.
		pausePlay();
		mPlayPosition = -1;
		notifyDataSetChanged();
	}
	
	/**
	 * 退出整个播放
	 * */
	public void stopPlay()
	{
		// Full teardown: closes the stream, clears the playing row and returns to portrait.
		mPlayerView.close();
		mPlayPosition	= -1;
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
		notifyDataSetChanged(); // 刷新 ListView, 移除 PlaybackView
	}

	/*
	   是否在播放
	 */
	public boolean isPlay()
	{
		// With no playing row both isPlay and isPause return false, so isPause is not simply the
		// negation of isPlay.
		if (mPlayPosition == -1)
		{
			return false;
		}
		return mPlayerView.isPlay();
	}

	/*
	   是否暂停中
	 */
	public boolean isPause()
	{
		if (mPlayPosition == -1)
		{
			return false;
		}
		return !mPlayerView.isPlay();
	}

	/*
	   刷新播放器布局
	 */
	public void setVideoLayout(final View root, boolean flageStop)
	{

		// flageStop true skips resuming afterwards; startPaly passes true because it opens a new
		// stream right after.
		boolean		flagPlay	= false;
		// 是否播放
		if (mPlayerView.isPlay())
		{
			pausePlay();	
			flagPlay = true;
		}
		// 清理上一播放界面控件
		ViewParent	viewParent	= (ViewParent)mPlayerView.getParent();
		// removeAllViews empties the old parent entirely, not only the player.
		if (viewParent instanceof ViewGroup)
		{
			((ViewGroup)viewParent).removeAllViews();
		}

		try {
			Thread.sleep(16);// 给点时间清除父视图
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ViewGroup		frameView;
		// 列表视图需要找到播放位置对应的子项
		if (root instanceof AbsListView)
		{
			AbsListView mListView=(AbsListView)root;
			// 需要减去头部可见项
			View		itemView	= mListView.getChildAt(mPlayPosition - mListView.getFirstVisiblePosition());
			if (itemView == null)
			{
				return;
			}
 
			Object itemTag			=itemView.getTag();
			if(itemTag==null) return;
			ViewHolder	TempViewHolder	= ((ViewHolder)itemView.getTag());
			DeviceMediaInfo	item			= (DeviceMediaInfo)getItem(mPlayPosition);
			if (item == null)
			{
				return;
			}
			frameView	= (ViewGroup)TempViewHolder.mBodyFrame.findViewById(R.id.device_video_ll);
			frameView.removeAllViews();
			frameView.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);	//保证是竖屏
			notifyDataSetChanged();
				
		  }
		  else if (root instanceof ViewGroup)
		  {
			// Any other ViewGroup root receives the player directly, filling it.
			frameView		= (ViewGroup)root;
			frameView.removeAllViews();
			frameView.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		  }

		  if(!flageStop){
			  // 回复之前的播放状态
			    if (mPlayerView.isPlay() == false && flagPlay == true )
				{
					startPlay();
				}
		  }
		}
}
