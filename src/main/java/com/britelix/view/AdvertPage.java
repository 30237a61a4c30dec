/*
 * Builds the banner in code: a ViewPager with an indicator row over it. setImageUrl creates one
 * ImageView and one dot per AdvertInfo and gives a copy of the slides to SlideAdapter. It loads
 * images on HttpUtils's pool and posts the bitmaps back through a main-thread handler.
 * Auto-advance is one Runnable, mNext, which reposts itself through schedule. Every settings
 * change, slide change, attach and touch end calls schedule, which removes any pending run first,
 * so at most one is queued.
 */
package com.britelix.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A banner of slides that the user can swipe and that can advance by itself. Each slide shows the
 * image of an {@link AdvertInfo}: from its local cache file, or downloaded from its URL into that
 * file. A dot per slide marks the current one; a tap opens the slide's link.
 */
public class AdvertPage extends FrameLayout {

    public static class AdvertInfo {
        /** The page a tap on the slide opens. */
        public String mLink;
        private String mThumbUrl;
        /**
         * Stays null when the URL gives no usable file name; the image is then downloaded each
         * time and not cached.
         */
        private String mThumbPath;

        /** Keeps the image URL and picks the cache file for it, under the app's thumb folder. */
        public void setThumbUrl(Context context, String url) {
            // An empty URL leaves any earlier values in place.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            mThumbUrl = url;
            String name = HttpUtils.getFileName(url);
            // Only a bare file name is used, so the cache file stays inside the thumb folder.
            if (!TextUtils.isEmpty(name) && !name.contains("/") && !name.startsWith(".")) {
                mThumbPath = MainUtils.getCachePath(context) + "/thumb/" + name + "s";
            }
        }
    }

    /**
     * Lets loaders on pool threads hand bitmaps back to the UI thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final ViewPager mPager;
    private final LinearLayout mIndicator;
    /**
     * The slides in order; their count drives the wrap-around and whether auto-advance runs at
     * all.
     */
    private final List<ImageView> mSlides = new ArrayList<ImageView>();
    /**
     * Distance in pixels a finger must move before a drag can count as vertical.
     */
    private final int mTouchSlop;
    private boolean mAutoPlay;
    private long mInterval;
    private float mDownX;
    private float mDownY;

    /**
     * With 3 slides, index 2 goes to (2 + 1) % 3 = 0; schedule then posts the next step.
     */
    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            if (mSlides.size() > 1) {
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mSlides.size(), true);
            }
            schedule();
        }
    };

    public AdvertPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(6);
        addView(mIndicator, lp);
        // Keeps the dots in step with swipes as well as timed moves.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markDot(position);
            }
        });
    }

    /** Advances to the next slide every {@code intervalMs} while shown, when {@code auto}. */
    public void setAutoPlay(boolean auto, long intervalMs) {
        mAutoPlay = auto;
        mInterval = intervalMs;
        // Takes effect at once: any pending advance is cancelled and restarted with the new
        // interval.
        schedule();
    }

    /** Replaces the slides with one per info, starting at the first. */
    public void setImageUrl(List<AdvertInfo> infos) {
        mSlides.clear();
        mIndicator.removeAllViews();
        for (final AdvertInfo info : infos) {
            ImageView slide = new ImageView(getContext());
            slide.setScaleType(ImageView.ScaleType.CENTER_CROP);
            slide.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(info.mLink);
                    // Also runs the banner's own click listener after the link opens.
                    performClick();
                }
            });
            mSlides.add(slide);
            loadImage(info, slide);

            View dot = new View(getContext());
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(6), dp(6));
            dotLp.leftMargin = dp(3);
            dotLp.rightMargin = dp(3);
            mIndicator.addView(dot, dotLp);
        }
        // The adapter gets its own list, so later changes to mSlides do not change its count
        // behind the pager.
        mPager.setAdapter(new SlideAdapter(new ArrayList<ImageView>(mSlides)));
        // Sets the dots directly, so the first one is marked even without a page-selected event.
        markDot(0);
        schedule();
    }

    private void openLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Lets the start work when the view's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void loadImage(AdvertInfo info, final ImageView slide) {
        final String url = info.mThumbUrl;
        final String path = info.mThumbPath;
        // Without a URL the slide stays empty.
        if (url == null) {
            return;
        }
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // The cached file is tried first; a failed decode falls back to the download.
                if (path != null && new File(path).exists()) {
                    bitmap = BitmapFactory.decodeFile(path);
                }
                if (bitmap == null) {
                    // Network fetch, done here on the pool thread and not on the main thread.
                    bitmap = HttpUtils.getBitmap(url);
                    if (bitmap != null && path != null) {
                        saveCache(bitmap, path);
                    }
                }
                final Bitmap result = bitmap;
                if (result != null) {
                    // The ImageView can only be changed on the main thread.
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            slide.setImageBitmap(result);
                        }
                    });
                }
            }
        });
    }

    private static void saveCache(Bitmap bitmap, String path) {
        File file = new File(path);
        // Creates the thumb folder on the first save.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Stored as JPEG at quality 90, whatever the source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // Removes a partly written file so a later load does not find a broken cache.
            file.delete();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each dot gets a new oval drawable: white for the selected one, half-transparent white (alpha
     * 0x80) for the rest.
     */
    private void markDot(int position) {
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : Color.argb(0x80, 0xFF, 0xFF, 0xFF));
            mIndicator.getChildAt(i).setBackground(dot);
        }
    }

    private void schedule() {
        removeCallbacks(mNext);
        // Runs only with auto-play on, a positive interval, at least two slides and the view
        // attached.
        if (mAutoPlay && mInterval > 0 && mSlides.size() > 1 && isAttachedToWindow()) {
            postDelayed(mNext, mInterval);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so it does not keep firing for a view that is off screen.
        removeCallbacks(mNext);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The slides hold still while a finger is down and the timer starts over after it. A
        // sideways drag belongs to the banner, not to an enclosing pager; an upright one is given
        // back to the enclosing list.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mNext);
            mDownX = ev.getX();
            mDownY = ev.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            float dy = Math.abs(ev.getY() - mDownY);
            // A drag is vertical once it passes the slop and moves more up and down than sideways;
            // with a slop of 16, dx 5 and dy 20 qualifies.
            if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            schedule();
        }
        // The event is always passed on, so the pager and the slides still receive it.
        return super.dispatchTouchEvent(ev);
    }

    private int dp(int value) {
        // At density 2.0, 6 dp gives 12 px; fractions are truncated.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Serves the prebuilt slides, adding each one to the pager as it is needed and removing it
     * when it goes away, with the view itself as the page key.
     */
    private static class SlideAdapter extends PagerAdapter {
        private final List<ImageView> mViews;

        SlideAdapter(List<ImageView> views) {
            mViews = views;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViews.get(position));
            return mViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
