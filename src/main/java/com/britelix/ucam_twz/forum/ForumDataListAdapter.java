/*
 * Backs a list view of forum rows. Each entry in mMediaList is a post, the recommend header or the
 * user header, chosen by mViewType. A single VideoPlayerView is shared by all rows and moved into
 * the row at mPlayPosition; -1 means no row holds it. Missing thumbnails and avatars are queued as
 * MediaItem requests on mDeque. A background MediaAdapterThread downloads or decodes them into
 * ImageMemoryCache and posts UPDATE_ITEM so mHandler redraws the list. The public mutators edit
 * entries in place and then call notifyDataSetChanged.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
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
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumDataListAdapter extends BaseAdapter {
	/**
	 * Holds post rows and header placeholder entries alike; the adapter position indexes this list
	 * directly, so removals shift mPlayPosition and queued MediaItem positions.
	 */
	private List<ForumDataInfo> mMediaList = new ArrayList<ForumDataInfo>();
	private LayoutInflater mInflater;
	private Activity mActivity = null;
	/**
	 * One listener serves every clickable child and header button; getView tags each row child
	 * with its position so the listener can find the entry.
	 */
	private View.OnClickListener mClickListener = null;

	// video player fields
	public VideoPlayerView mPlayerView;
	public int mPlayPosition = -1;

	// forum recommend head view
	private ForumRecommendHeadView mRecommentHeadView = null;
	// forum user head view
	private ForumUserHeadView mUserHeadView = null;

	// 小图加载队列
	private Deque<MediaItem> mDeque;
	/**
	 * Caps front-inserted load requests in addToLoadQueue; startThumThread raises values below 2
	 * to 16, and -1 makes addToLoadQueue ignore requests.
	 */
	private int mMaxDeque = 10; // 队列中的图片数

	// 小图加载线程
	private MediaAdapterThread mAdapterThread = null;

	// 是否正在运行的个数
	private int mRunningCount;

	/**
	 * Builds the shared player once per adapter and wires its status, long-click and control
	 * callbacks; rows only host it, they never create their own.
	 */
	public ForumDataListAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);

		mPlayerView = new VideoPlayerView(mActivity);
		mPlayerView.initVideoView(true);
		mPlayerView.initCtrlView(true, true, true, true);
		// Status callbacks reset playback: after closing, mPlayPosition becomes -1 and the refresh
		// makes the playing row show its thumbnail again, then the screen is forced back to
		// portrait.
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {

			@Override
			public void onStatus(int type, long cur) {
				switch (type) {
				// Status 10001 closes the player unconditionally.
				case 10001:
					mPlayerView.close();
					mPlayPosition = -1;
					notifyDataSetChanged();

					// 强制设置竖屏
					mActivity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView
							.updateOrientation(Configuration.ORIENTATION_PORTRAIT);

					break;

				// Status 10002 closes only when the player is not set to replay, so a replaying
				// video keeps its row.
				case 10002: {
					if (!mPlayerView.isRePlay()) {
						mPlayerView.close();
						mPlayPosition = -1;
						notifyDataSetChanged();
						// 强制设置竖屏
						mActivity
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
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

		// Returning false leaves long presses unconsumed, so other handlers still receive them.
		mPlayerView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				return false;
			}
		});

		// Control buttons: play toggles between play and pause through isPause, the cancel button
		// forces portrait, and the max-play button flips orientation.
		mPlayerView.setOnCtrlListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.video_play: {
					if (isPause()) {
						startPlay();
					} else {
						pausePlay();
					}
				}
					break;

				case R.id.video_maxcanale: {
					// 强制设置竖屏
					mActivity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView
							.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
				}
					break;

				// Reads the current configuration and switches to the opposite orientation; any
				// orientation other than landscape or portrait changes nothing.
				case R.id.video_maxplay: {
					int orientation = mActivity.getResources()
							.getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						mActivity
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView
								.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						mActivity
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						mPlayerView
								.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
					}
				}

				default:
					break;
				}
			}
		});
	}

	/**
	 * 显示推荐页
	 */
	public void setupForumRecommendHeadView() {
		// Inflates the header once; later calls do nothing. It shows only where the list holds an
		// entry with mViewType 1.
		if (mRecommentHeadView == null) {
			mRecommentHeadView = (ForumRecommendHeadView) mInflater.inflate(
					R.layout.community_forum_recommend_header, null);
			notifyDataSetChanged();
		}
	}

	/**
	 * 显示作品页
	 */
	public void setupForumWorksHeadView(String userId, ForumUserInfo userInfo) {
		// The user info is applied only on the first call; later calls keep the existing header
		// and its data.
		if (mUserHeadView == null) {
			mUserHeadView = (ForumUserHeadView) mInflater.inflate(
					R.layout.community_userheadview, null);
			mUserHeadView.setUserInfo(userId, userInfo);
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends in the given order and redraws once after the whole batch.
	 */
	public void addForums(List<ForumDataInfo> datas) {
		for (int i = 0; i < datas.size(); i++) {
			mMediaList.add(datas.get(i));
		}

		notifyDataSetChanged();
	}

	public void addForum(ForumDataInfo data) {
		mMediaList.add(data);

		notifyDataSetChanged();
	}

	/**
	 * Stops playback first, whichever row was playing, because removing any entry can shift the
	 * playing index.
	 */
	public void delForum(ForumDataInfo data) {
		stopPlay();
		mPlayPosition = -1;
		mMediaList.remove(data);
		notifyDataSetChanged();

	}

	public void clear() {
		// Playback is stopped only when a row holds the player; the list is then emptied.
		if (mPlayPosition > -1) {
			stopPlay();
		}
		mMediaList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Refreshes just the follow and like controls of the playing row without a full getView; it
	 * returns when that row is off screen or untagged.
	 */
	public void updatePlayItemView(AbsListView absListView) {
		// Turns an adapter position into a child index. Example: playing position 7 with first
		// visible position 5 gives child 2.
		View view = absListView.getChildAt(mPlayPosition
				- absListView.getFirstVisiblePosition());
		if (view == null) {
			return;
		}

		Object object = view.getTag();
		if (object == null) {
			return;
		}

		ViewHolder holder = (ViewHolder) object;

		ForumDataInfo newItem = (ForumDataInfo) getItem(mPlayPosition);
		if (newItem == null) {
			return;
		}

		TextView optTextView = (TextView) holder.mBodyFrame
				.findViewById(R.id.user_opt);
		View userFollowBtn = holder.mBodyFrame.findViewById(R.id.user_opt_ll);
		userFollowBtn.setSelected(false);

		// Values 1 and 2 show the same text and selected state, 100 and 200 share another text,
		// 200 also hides share, and any other value hides the follow control.
		switch (newItem.mFollow) {
		case 0: {
			optTextView.setText(R.string.forum_weiguanzhu);
			optTextView.setVisibility(View.VISIBLE);
		}
			break;

		case 1: {
			optTextView.setText(R.string.forum_yiguanzhu);
			optTextView.setVisibility(View.VISIBLE);
			userFollowBtn.setSelected(true);
		}
			break;

		case 2: {
			optTextView.setText(R.string.forum_yiguanzhu);
			optTextView.setVisibility(View.VISIBLE);

			userFollowBtn.setSelected(true);
		}
			break;

		case 100: {
			optTextView.setText(R.string.forum_shuanchu);
			optTextView.setVisibility(View.VISIBLE);
		}
			break;

		case 200: {
			optTextView.setText(R.string.forum_shuanchu);
			optTextView.setVisibility(View.VISIBLE);
			holder.mBodyFrame.findViewById(R.id.user_share).setVisibility(
					View.GONE);
		}
			break;
		default:
			holder.mBodyFrame.findViewById(R.id.user_opt_ll).setVisibility(
					View.GONE);
			break;
		}

		TextView likeTextView = (TextView) holder.mBodyFrame
				.findViewById(R.id.user_like_text);
		likeTextView.setText("" + newItem.mLikeNum);

		ImageView userLikeImg = (ImageView) holder.mBodyFrame
				.findViewById(R.id.user_like);
		if ("true".equals(newItem.is_like)) {
			userLikeImg.setImageResource(R.drawable.ic_forum_like_p);
		} else {
			userLikeImg.setImageResource(R.drawable.ic_forum_like_n);
		}
	}

	/**
	 * Updates every entry by that user, not only the first. Type 1 sets 1, type 2 sets 2, type 3
	 * sets 0, and other types leave mFollow unchanged.
	 */
	public void updateFollow(String userId, int type) {
		if (TextUtils.isEmpty(userId)) {
			return;
		}

		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info != null && userId.equals(info.mUserID)) {
				if (type == 1) {
					info.mFollow = 1;
				} else if (type == 2) {
					info.mFollow = 2;
				} else if (type == 3) {
					info.mFollow = 0;
				}
			}
		}
		notifyDataSetChanged();
		if (mUserHeadView != null) {
			mUserHeadView.getUser();
		}
	}

	/**
	 * Flips the like state of every entry with this id and adjusts its count; the user header is
	 * then asked to reload.
	 */
	public void chengeLike(String forumId) {
		if (TextUtils.isEmpty(forumId)) {
			return;
		}

		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info != null && forumId.equals(info.mID)) {
				if ("true".equals(info.is_like)) {
					info.is_like = "false";
					// The count never goes below zero. Example: count 0 while liked becomes -1 on
					// unlike and is reset to 0.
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
		if (mUserHeadView != null) {
			mUserHeadView.getUser();
		}
	}

	/**
	 * Type 1 marks the entry liked and adds one whatever its previous state; type 2 marks it
	 * unliked and subtracts one, clamped at 0; other types change nothing.
	 */
	public void updateLike(String forumId, int type) {
		if (TextUtils.isEmpty(forumId)) {
			return;
		}

		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info != null && forumId.equals(info.mID)) {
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
	 * Removes only the first entry with this id. The user header is asked to reload after the
	 * redraw.
	 */
	public void deleteForum(String forumId) {
		if (TextUtils.isEmpty(forumId)) {
			return;
		}

		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info != null && forumId.equals(info.mID)) {
				// Removing this row or one above the playing row would shift mPlayPosition
				if (i <= mPlayPosition) {
					stopPlay();
				}
				mMediaList.remove(info);
				break;
			}
		}
		notifyDataSetChanged();
		if (mUserHeadView != null) {
			mUserHeadView.getUser();
		}
	}

	/**
	 * Maps open to "publish" and closed to "private" on the first matching entry.
	 */
	public void updatePrivteOpen(String forumId, boolean open) {
		if (TextUtils.isEmpty(forumId)) {
			return;
		}

		for (int i = 0; i < mMediaList.size(); i++) {
			ForumDataInfo info = mMediaList.get(i);
			if (info != null && forumId.equals(info.mID)) {
				info.mPostStatus = open ? "publish" : "private";
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}

	@Override
	public int getCount() {
		return mMediaList.size();
	}

	/**
	 * Returns null for any out-of-range position, including -1 and an empty list, so callers check
	 * for null rather than catch exceptions.
	 */
	@Override
	public Object getItem(int position) {
		if (position < 0 || mMediaList.size() == 0
				|| mMediaList.size() <= position) {
			return null;
		}
		return mMediaList.get(position);
	}

	/**
	 * Ids are plain positions, so they change when entries are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binds one row. Each row inflates a single layout with two frames; the post body or the
	 * header frame is shown depending on the entry's mViewType.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View view = null;
		// A new row gets its ViewHolder stored as the tag; recycled rows reuse it, and
		// updatePlayItemView and setVideoLayout read the same tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = mInflater.inflate(R.layout.community_forum_datalist_item,
					null);
			viewHolder.mExtendFrame = (ViewGroup) view
					.findViewById(R.id.community_forum_datalist_extends);
			viewHolder.mBodyFrame = (ViewGroup) view
					.findViewById(R.id.community_forum_datalist_body);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Branches on mViewType: 0 is a post, 1 hosts the recommend header and 2 hosts the user
		// header.
		ForumDataInfo newItem = (ForumDataInfo) getItem(position);
		// forum item
		if (newItem.mViewType == 0) {
			viewHolder.mExtendFrame.setVisibility(View.GONE);
			viewHolder.mBodyFrame.setVisibility(View.VISIBLE);

			// 重新设置大小
			DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
			// Media area height is 9/16 of the screen's shorter side minus 14 dp. Example:
			// 1080x1920 at density 3.0 gives 1080 - 42 = 1038, then 1038 * 9 / 16 = 583 px.
			int size = (int) (Math.min(dm.heightPixels, dm.widthPixels)
					- dm.density * 14.0F);
			size = size * 9 / 16;

			View thumView = viewHolder.mBodyFrame
					.findViewById(R.id.user_forum_ll);
			android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) thumView
					.getLayoutParams();
			params.height = size;
			thumView.setLayoutParams(params);

			// Position tags are set on every bind because recycled views may now show a different
			// entry.
			viewHolder.mBodyFrame.findViewById(R.id.user_icon).setTag(position);
			viewHolder.mBodyFrame.findViewById(R.id.user_opt_ll).setTag(
					position);
			viewHolder.mBodyFrame.findViewById(R.id.user_extend_down).setTag(
					position);
			viewHolder.mBodyFrame.findViewById(R.id.user_forum_ll).setTag(
					position);

			viewHolder.mBodyFrame.findViewById(R.id.user_like_ll).setTag(
					position);
			viewHolder.mBodyFrame.findViewById(R.id.user_post_ll).setTag(
					position);
			viewHolder.mBodyFrame.findViewById(R.id.user_share).setTag(position);

			viewHolder.mBodyFrame.findViewById(R.id.user_icon)
					.setOnClickListener(mClickListener);
			viewHolder.mBodyFrame.findViewById(R.id.user_opt_ll)
					.setOnClickListener(mClickListener);
			viewHolder.mBodyFrame.findViewById(R.id.user_extend_down)
					.setOnClickListener(mClickListener);
			viewHolder.mBodyFrame.findViewById(R.id.user_forum_ll)
					.setOnClickListener(mClickListener);

			viewHolder.mBodyFrame.findViewById(R.id.user_like_ll)
					.setOnClickListener(mClickListener);
			viewHolder.mBodyFrame.findViewById(R.id.user_post_ll)
					.setOnClickListener(mClickListener);
			viewHolder.mBodyFrame.findViewById(R.id.user_share).setOnClickListener(
					mClickListener);

			// For the playing row only the thumbnail and video frames are swapped; the text,
			// counts and images keep what the last bind put in.
			if (mPlayPosition > -1 && position == mPlayPosition
					&& newItem.isVideo()) {
				if (viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll)
						.getVisibility() != View.GONE) {
					viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll)
							.setVisibility(View.GONE);
				}

				if (viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll)
						.getVisibility() != View.VISIBLE) {
					viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll)
							.setVisibility(View.VISIBLE);
				}
			} else {
				if (viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll)
						.getVisibility() != View.GONE) {
					viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll)
							.setVisibility(View.GONE);
				}

				if (viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll)
						.getVisibility() != View.VISIBLE) {
					viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll)
							.setVisibility(View.VISIBLE);
				}

				// Full bind for rows that are not playing. The play badge shows only for video
				// entries.
				ImageView videoPlayImageView = (ImageView) viewHolder.mBodyFrame
						.findViewById(R.id.user_video_play);
				if (newItem.isVideo()) {
					videoPlayImageView.setVisibility(View.VISIBLE);
				} else {
					videoPlayImageView.setVisibility(View.GONE);
				}

				ImageView optImageView = (ImageView) viewHolder.mBodyFrame
						.findViewById(R.id.user_opt_img);
				TextView optTextView = (TextView) viewHolder.mBodyFrame
						.findViewById(R.id.user_opt);
				// Follow and share controls are reset to visible and unselected first, because a
				// recycled row may carry state from another entry.
				viewHolder.mBodyFrame.findViewById(R.id.user_opt_ll)
						.setSelected(false);
				viewHolder.mBodyFrame.findViewById(R.id.user_opt_ll).setVisibility(View.VISIBLE);
				viewHolder.mBodyFrame.findViewById(R.id.user_share)
						.setVisibility(View.VISIBLE);

				switch (newItem.mFollow) {
				case 0: {
					optTextView.setText(R.string.forum_weiguanzhu);
					optTextView.setVisibility(View.VISIBLE);
					optImageView.setVisibility(View.VISIBLE);
				}
					break;

				case 1: {
					optTextView.setText(R.string.forum_yiguanzhu);
					optTextView.setVisibility(View.VISIBLE);
					optImageView.setVisibility(View.GONE);
					viewHolder.mBodyFrame.findViewById(R.id.user_opt_ll)
							.setSelected(true);
				}
					break;

				case 2: {
					optTextView.setText(R.string.forum_yiguanzhu);
					optTextView.setVisibility(View.VISIBLE);
					optImageView.setVisibility(View.GONE);
					viewHolder.mBodyFrame.findViewById(R.id.user_opt_ll)
							.setSelected(true);
				}
					break;

				case 100: {
					optTextView.setText(R.string.forum_shuanchu);
					optTextView.setVisibility(View.VISIBLE);
					optImageView.setVisibility(View.GONE);
				}
					break;

				case 200: {
					optTextView.setText(R.string.forum_shuanchu);
					optTextView.setVisibility(View.VISIBLE);
					optImageView.setVisibility(View.GONE);
					viewHolder.mBodyFrame.findViewById(R.id.user_share)
							.setVisibility(View.GONE);
				}
					break;

				default:
					viewHolder.mBodyFrame.findViewById(R.id.user_opt_ll)
							.setVisibility(View.GONE);
					break;
				}

				TextView userNameTextView = (TextView) viewHolder.mBodyFrame
						.findViewById(R.id.user_name);
				userNameTextView.setText(newItem.mUserName);

				TextView userCityTextView = (TextView) viewHolder.mBodyFrame
						.findViewById(R.id.user_city);
				userCityTextView.setText(newItem.mCity);

				TextView contextTextView = (TextView) viewHolder.mBodyFrame
						.findViewById(R.id.user_context);
				contextTextView.setText(newItem.mContent);
				// The content line is hidden when the text is empty or equals the literal compared
				// here.
				if (!TextUtils.isEmpty(newItem.mContent)
						&& !"空".equals(newItem.mContent)) {
					contextTextView.setVisibility(View.VISIBLE);
				} else {
					contextTextView.setVisibility(View.GONE);
				}

				TextView likeTextView = (TextView) viewHolder.mBodyFrame
						.findViewById(R.id.user_like_text);
				likeTextView.setText("" + newItem.mLikeNum);

				ImageView userLikeImg = (ImageView) viewHolder.mBodyFrame
						.findViewById(R.id.user_like);
				if ("true".equals(newItem.is_like)) {
					userLikeImg.setImageResource(R.drawable.ic_forum_like_p);
				} else {
					userLikeImg.setImageResource(R.drawable.ic_forum_like_n);
				}

				if (newItem.mVipType == 1) {
					viewHolder.mBodyFrame.findViewById(R.id.user_vip)
							.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mBodyFrame.findViewById(R.id.user_vip)
							.setVisibility(View.GONE);
				}

				TextView postTextView = (TextView) viewHolder.mBodyFrame
						.findViewById(R.id.user_post_text);
				postTextView.setText("" + newItem.mPostNum);

				TextView lookTextView = (TextView) viewHolder.mBodyFrame
						.findViewById(R.id.user_look_text);
				lookTextView.setText(newItem.mLookNum);

				RoundImageView videoImageView = (RoundImageView) viewHolder.mBodyFrame
						.findViewById(R.id.user_thum);
				videoImageView.setRoundMode(2);
				videoImageView.setRound(6);
				// The placeholder is set before the cache lookup so a recycled row never shows the
				// previous entry's image while loading.
				videoImageView.setImageResource(R.drawable.ic_forum_list_bg);

				// find bitmap from memory cache
				Bitmap thumb = ImageMemoryCache.get().getBitmapFromMemory(
						newItem.getThumbPath());
				// A cache hit is shown at once; a miss queues a load, and the redraw after it
				// finishes finds the bitmap in the cache.
				if (thumb != null) {
					videoImageView.setImageBitmap(thumb);
				} else {
					// startThumThread must run before addToLoadQueue because only it creates
					// mDeque. The request goes to the front so rows on screen load before older
					// ones; type 1 means the thumbnail and type 2 means the avatar.
					if (mAdapterThread == null || !mAdapterThread.isAlive())
						startThumThread();
					// request it! first
					addToLoadQueue(new MediaItem(position, 1), true);
				}

				ImageView userImageView = (ImageView) viewHolder.mBodyFrame
						.findViewById(R.id.user_icon);
				userImageView.setImageResource(R.drawable.ic_user_default);
				// find bitmap from memory cache
				Bitmap userImage = ImageMemoryCache.get().getBitmapFromMemory(
						newItem.getUserImagePath());
				if (userImage != null) {
					userImageView.setImageBitmap(userImage);
				} else {
					if (mAdapterThread == null || !mAdapterThread.isAlive())
						startThumThread();
					// request it! first
					addToLoadQueue(new MediaItem(position, 2), true);
				}
			}

		// recommend header
		} else if (newItem.mViewType == 1) {
			// The header frame is emptied first, since a recycled row may hold a header added by
			// an earlier bind.
			viewHolder.mExtendFrame.setVisibility(View.VISIBLE);
			viewHolder.mBodyFrame.setVisibility(View.GONE);
			viewHolder.mExtendFrame.removeAllViews();

			if (mRecommentHeadView != null) {
				// A view can have only one parent, so the shared header is detached from whichever
				// row held it before being added here.
				ViewParent viewParent = mRecommentHeadView.getParent();
				if (viewParent instanceof ViewGroup) {
					((ViewGroup) viewParent).removeAllViews();
				}

				mRecommentHeadView.findViewById(R.id.forum_head_wzcx)
						.setOnClickListener(mClickListener);
				mRecommentHeadView.findViewById(R.id.forum_head_ydsp)
						.setOnClickListener(mClickListener);
				mRecommentHeadView.findViewById(R.id.forum_head_gfsc)
						.setOnClickListener(mClickListener);
				mRecommentHeadView.findViewById(R.id.forum_head_jxpc)
						.setOnClickListener(mClickListener);
				mRecommentHeadView.findViewById(R.id.forum_head_flhd)
						.setOnClickListener(mClickListener);
				mRecommentHeadView.findViewById(R.id.forum_head_yjfw)
						.setOnClickListener(mClickListener);

				viewHolder.mExtendFrame.addView(mRecommentHeadView);
			}

		// user header
		} else if (newItem.mViewType == 2) {

			viewHolder.mExtendFrame.setVisibility(View.VISIBLE);
			viewHolder.mBodyFrame.setVisibility(View.GONE);
			viewHolder.mExtendFrame.removeAllViews();
			if (mUserHeadView != null) {
				ViewParent viewParent = mUserHeadView.getParent();
				if (viewParent instanceof ViewGroup) {
					((ViewGroup) viewParent).removeAllViews();
				}

				viewHolder.mExtendFrame.addView(mUserHeadView);
			}
		}

		return view;
	}

	/**
	 * Single consumer of mDeque. It takes requests one at a time, loads the image and asks the UI
	 * to redraw when a bitmap was cached.
	 */
	private final class MediaAdapterThread extends Thread {
		private volatile boolean mbExit = false;
		private boolean mbRunning = false;

		public MediaAdapterThread() {
			super("MediaAdapterThread");
			mbRunning = false;
		}

		@Override
		public void run() {
			// Background priority keeps image decoding from competing with the UI thread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			try {
				while (!mbExit) {
					mbRunning = true;
					MediaItem item = null;
					// Polls and blocks on the deque monitor until a request arrives or stopThread
					// is called; mbExit is only checked between waits.
					synchronized (mDeque) {
						while ((item = (MediaItem) mDeque.pollFirst()) == null
								&& !mbExit) {
							mDeque.wait();
						}
					}
					// A true result posts UPDATE_ITEM so notifyDataSetChanged runs on mHandler's
					// thread rather than on this worker. Errors from a single item are dropped and
					// the loop goes on.
					try {
						if (doWithDequeItem(item)) {
							mHandler.sendEmptyMessage(UPDATE_ITEM);
						}
					} catch (Exception e) {
					}
					// Balances the increment made in addToLoadQueue, so the count tracks queued
					// and in-progress requests.
					mRunningCount--;
				}
			} catch (Exception e) {
			}

			mbRunning = false;
		}

		/**
		 * Setting the flag and notifying under the same lock wakes a worker blocked in wait, so it
		 * can see mbExit.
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
	 * Each call replaces the queue and resets the counter; a new worker is created only when no
	 * reference is held.
	 */
	public void startThumThread() {
		if (mMaxDeque < 2)
			mMaxDeque = 16;

		// The worker reads mDeque on each pass, so it uses the replacement queue from its next
		// poll on.
		mDeque = new Deque<MediaItem>(mMaxDeque);
		mRunningCount = 0;

		if (mAdapterThread == null) {
			mAdapterThread = new MediaAdapterThread();
			mAdapterThread.start();
		}
	}

	/**
	 * Sets the exit flag and wakes a thread waiting on an empty queue, so it ends.
	 */
	public void stopThumThread() {
		// Clearing the reference lets the next startThumThread create a fresh worker.
		if (mAdapterThread != null) {
			mAdapterThread.stopThread();
			mAdapterThread = null;
		}
	}

	/**
	 * The only message code the handler acts on; it triggers a full list redraw.
	 */
	private static final int UPDATE_ITEM = 1;

	/**
	 * Static nested class holding the adapter explicitly, so the handler does not capture the
	 * outer instance implicitly.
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
			}
		}
	}

	/**
	 * Created when the adapter is constructed, so it binds to the constructing thread's looper,
	 * and redraws run there.
	 */
	private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);

	// 添加到加载队列
	protected void addToLoadQueue(MediaItem item, boolean front) {
		// A value of -1 turns loading off entirely.
		if (mMaxDeque == -1) {
			return;
		}
		// Holding the deque monitor keeps this insert atomic with the worker's poll-and-wait, and
		// notify wakes a waiting worker.
		synchronized (mDeque) {
			// Front inserts trim the oldest request once the count reaches mMaxDeque. Example with
			// 10: count 9, insert makes 10, so the last entry is dropped and the count returns to
			// 9.
			if (front) {
				mDeque.addFirst(item);
				mRunningCount++;
				if (mRunningCount >= mMaxDeque) {
					mDeque.pollLast();
					mRunningCount--;
				}
			} else {
				mDeque.addLast(item);
				mRunningCount++;
			}
			mDeque.notify();
		}
	}

	/**
	 * Loads one request and returns true only if a bitmap was put into the cache. The entry is
	 * looked up by position at processing time, and a missing entry yields false.
	 */
	private boolean doWithDequeItem(MediaItem item) {
		ForumDataInfo newItem = (ForumDataInfo) getItem(item.position);
		if (newItem == null) {
			return false;
		}

		// With no local file, the image is downloaded, saved under the local path and cached; with
		// a local file, a scaled version is decoded from disk instead.
		if (item.type == 1) {
			if (!newItem.isExistThumb()) {
				Bitmap jpg = HttpUtils
						.getBitmap(newItem.getThumbUrl());
				if (jpg != null) {
					// The format is chosen from the last URL segment. Example: ".../img/pic.png"
					// becomes "PIC.PNG", which contains "PNG", so it is saved as PNG; any other
					// name is saved in the other format.
					String uppercaseUrl = newItem.getThumbUrl().substring(
							newItem.getThumbUrl().lastIndexOf("/") + 1)
							.toUpperCase();
					boolean png = uppercaseUrl.contains("PNG") ? true
							: false;
					BitmapUtils.saveBitmap(newItem.getThumbPath(),
							jpg, png);
					ImageMemoryCache.get().addBitmapToMemory(
							newItem.getThumbPath(), jpg);
					return true;
				}
			} else {
				// Thumbnails decode at 960x540 and avatars at 128x128.
				Bitmap jpg = BitmapUtils
						.createPictureThumbnail(newItem.getThumbPath(), 960, 540);
				if (jpg != null) {
					ImageMemoryCache.get().addBitmapToMemory(newItem.getThumbPath(), jpg);
					return true;
				}
			}

		} else if (item.type == 2) {
			if (!newItem.isExistUserImage()) {
				Bitmap jpg = HttpUtils
						.getBitmap(newItem.getUserImageUrl());
				if (jpg != null) {
					String uppercaseUrl = newItem.getUserImageUrl().substring(
							newItem.getUserImageUrl().lastIndexOf("/") + 1)
							.toUpperCase();
					boolean png = uppercaseUrl.contains("PNG") ? true
							: false;
					BitmapUtils.saveBitmap(newItem.getUserImagePath(), jpg,
							png);
					ImageMemoryCache.get().addBitmapToMemory(
							newItem.getUserImagePath(), jpg);
					return true;
				}
			} else {
				Bitmap jpg = BitmapUtils
						.createPictureThumbnail(newItem.getUserImagePath(), 128, 128);
				if (jpg != null) {
					ImageMemoryCache.get().addBitmapToMemory(newItem.getUserImagePath(), jpg);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Requires a network connection, clamps the position, ignores entries that are not videos,
	 * moves the shared player into the row and opens the source.
	 */
	public void startPaly(AbsListView absListView, int position) {
		if (!WiFiManager.isNetworkAvailable(mActivity)) {
			Toast.makeText(mActivity, R.string.user_not_connected_net,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Clamps into range. Example with 5 entries: 7 becomes 4 and -3 becomes 0, but -1 stays
		// -1, so getItem returns null and nothing plays. An empty list also gives -1.
		int maxCount = getCount();
		if (maxCount > 0) {
			if (position < -1) {
				position = 0;
			} else if (position > maxCount - 1) {
				position = maxCount - 1;
			}
		} else {
			position = -1;
		}

		ForumDataInfo newItem = (ForumDataInfo) getItem(position);
		if (newItem == null) {
			return;
		}

		if (newItem.isVideo() == false) {
			return;
		}

		// When the player changes rows, the old index is kept so that row can be rebound to its
		// thumbnail after setVideoLayout moves the player.
		if (mPlayPosition != position) {
			int oldPostion = mPlayPosition;
			mPlayPosition = position;
			setVideoLayout(absListView, true);
			updateItemView(absListView, oldPostion);
		}

		// Rebinds the new row so its video frame shows and its thumbnail hides.
		updateItemView(absListView, mPlayPosition);
		// MOV sources and mVideoDataType 1 go through downplayopen with the video cache directory.
		// Others open directly with an option string. Example: if getHwaccel gives 1, the string
		// is "video_hwaccel=1;open_datamode=1".
		if (newItem.isVideoMov() || newItem.mVideoDataType == 1) {
			mPlayerView.downplayopen(newItem.getDataUrl(),
					MainUtils.getCacheVideoPath(mActivity), true);
		} else {
			String option = "video_hwaccel="
					+ AppPreference.get().getHwaccel() + ";"
					+ "open_datamode=1";
			mPlayerView.open(newItem.getDataUrl(), option);
		}

		notifyDataSetChanged();
	}

	public void startPlay() {
		mPlayerView.play();
	}

	public void pausePlay() {
		mPlayerView.pause();
	}

	public int getPlayPosition() {
		return mPlayPosition;
	}

	/**
	 * Pauses without closing the player, but clears the position so the row shows its thumbnail
	 * after the redraw.
	 */
	public void pauseHide() {
		pausePlay();
		mPlayPosition = -1;
		notifyDataSetChanged();
	}

	/**
	 * Fully closes the player, releases the row and forces portrait, so any fullscreen landscape
	 * view ends too.
	 */
	public void stopPlay() {
		mPlayerView.close();
		mPlayPosition = -1;

		// 强制设置竖屏
		mActivity
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);

		notifyDataSetChanged();
	}

	/**
	 * Reports false when no row holds the player, even if the player itself still reports playing.
	 */
	public boolean isPlay() {
		if (mPlayPosition == -1) {
			return false;
		}
		return mPlayerView.isPlay();
	}

	/**
	 * Also false when no row holds the player; otherwise it is the negation of the player's
	 * playing state.
	 */
	public boolean isPause() {
		if (mPlayPosition == -1) {
			return false;
		}
		return mPlayerView.isPlay() ? false : true;
	}

	/**
	 * Rebinds one visible row in place by passing its existing child to getView as the
	 * convertView; negative or off-screen positions are ignored.
	 */
	public void updateItemView(View view, int postion) {
		if (postion < 0) {
			return;
		}

		if (view instanceof AbsListView) {
			AbsListView absListView = (AbsListView) view;
			View itemView = absListView.getChildAt(postion
					- absListView.getFirstVisiblePosition());
			if (itemView == null) {
				return;
			}

			getView(postion, itemView, absListView);
		}
	}

	/**
	 * Moves the shared player into a new container. It pauses first, detaches the player, attaches
	 * it to the playing row or to a given group, and resumes only when asked.
	 */
	public void setVideoLayout(View view, boolean playLayout) {
		boolean isPlay = false;

		if (mPlayerView.isPlay()) {
			pausePlay();
			isPlay = true;
		}

		// removeAllViews on the old parent detaches the player together with any siblings in that
		// container.
		ViewParent viewParent = mPlayerView.getParent();
		if (viewParent != null && viewParent instanceof ViewGroup) {
			((ViewGroup) viewParent).removeAllViews();
		}

		try {
			Thread.sleep(16);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// AbsListView is itself a ViewGroup, so it must be tested first; a list inserts the player
		// into the playing row, and any other group takes it directly.
		if (view instanceof AbsListView) {
			AbsListView absListView = (AbsListView) view;
			View itemView = absListView.getChildAt(mPlayPosition
					- absListView.getFirstVisiblePosition());
			if (itemView == null) {
				return;
			}

			Object object = itemView.getTag();
			if (object == null) {
				return;
			}

			ViewHolder holder = (ViewHolder) object;
			ForumDataInfo newItem = (ForumDataInfo) getItem(mPlayPosition);

			if (newItem == null) {
				return;
			}

			// Only post rows receive the player; for a header entry the player stays detached.
			if (newItem.mViewType == 0) {
				ViewGroup videoLayout = (ViewGroup) holder.mBodyFrame
						.findViewById(R.id.user_video_ll);
				videoLayout.removeAllViews();
				videoLayout.addView(mPlayerView, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}

			mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
		} else if (view instanceof ViewGroup) {
			ViewGroup videoLayout = (ViewGroup) view;
			videoLayout.removeAllViews();
			videoLayout.addView(mPlayerView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		// Resumes only if it was playing before the move and playLayout is false. startPaly passes
		// true, so the open call that follows decides playback, and the early returns above skip
		// resuming.
		if (mPlayerView.isPlay() == false && isPlay == true && playLayout == false) {
			startPlay();
		}
	}

	/**
	 * Sends the view count for one post as a form field on HttpUtils.sThreadPool, off the calling
	 * thread; the response is not read.
	 */
	public void updateViewPost(final String id) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> postParameters = new HashMap<String, String>();
				postParameters.put("post_id", id);

				HttpUtils.submitText("https://api.forum-service.example/?s=Ucam.post.views", postParameters);
			}
		});

	}

	/**
	 * Each row inflates both frames; exactly one is made visible per bind, depending on the
	 * entry's mViewType.
	 */
	private class ViewHolder {
		ViewGroup mExtendFrame;
		ViewGroup mBodyFrame;

	}

	/**
	 * Load request: position is the adapter index at queue time, and type selects thumbnail (1) or
	 * avatar (2) in doWithDequeItem.
	 */
	private class MediaItem {
		int position;
		int type;

		MediaItem(int position, int type) {
			this.position = position;
			this.type = type;
		}
	}

}
