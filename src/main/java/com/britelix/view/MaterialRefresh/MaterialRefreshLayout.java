/*
 * Turns vertical pulls at either end of its one scrolling child into refresh and load-more
 * requests. Touch events go through onInterceptTouchEvent, or straight to onTouchEvent when no
 * child takes them. startPull decides the direction from the content's scroll position, and each
 * move passes a fraction from 0 to 1 to place. On release, the indicator either stays out and the
 * listener is called, or it hides. mRefreshing and mLoadingMore then block new pulls until the
 * matching finish call hides the indicator and reports back. The header and footer are created in
 * onFinishInflate, after the XML content child.
 */
package com.britelix.view.MaterialRefresh;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A FrameLayout around one scrolling child (a ListView or GridView). Pulling down while the child
 * is at its top shows a round progress header and, when released far enough, calls
 * {@link MaterialRefreshListener#onRefresh}; pulling up at the bottom does the same with a footer
 * and {@link MaterialRefreshListener#onRefreshLoadMore}, once load-more is enabled. The header or
 * footer stays until {@link #finishRefresh()} / {@link #finishRefreshLoadMore()}.
 */
public class MaterialRefreshLayout extends FrameLayout {
    /**
     * The pull directions double as signs: multiplying by them turns the footer's upward distances
     * and offsets into the same positive values used for the header.
     */
    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = -1;

    private MaterialRefreshListener mListener;
    private boolean mOverLay;
    private boolean mLoadMore;
    private boolean mRefreshing;
    private boolean mLoadingMore;

    private View mHeader;
    private View mFooter;
    private final int mTouchSlop;
    /**
     * The pull distance, 72 dp, at which releasing starts a refresh or load-more. It is also how
     * far the content moves at a full pull.
     */
    private final int mTrigger;
    private final int mIndicatorSize;
    private float mDownY;
    private int mPull = PULL_NONE;

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTrigger = (int) (72 * density);
        mIndicatorSize = (int) (40 * density);
    }

    public void setMaterialRefreshListener(MaterialRefreshListener listener) {
        mListener = listener;
    }

    /** true: the header and footer float over the content; false: the content moves with them. */
    public void setIsOverLay(boolean overLay) {
        mOverLay = overLay;
    }

    /** Enables pulling up at the bottom to load more. Off until the caller has data. */
    public void setLoadMore(boolean loadMore) {
        mLoadMore = loadMore;
    }

    public void finishRefresh() {
        // Does nothing unless a refresh has started, so onFinishRefresh is reported at most once
        // per refresh.
        if (!mRefreshing) {
            return;
        }
        mRefreshing = false;
        place(mHeader, PULL_DOWN, 0);
        if (mListener != null) {
            mListener.onFinishRefresh();
        }
    }

    public void finishRefreshLoadMore() {
        if (!mLoadingMore) {
            return;
        }
        mLoadingMore = false;
        place(mFooter, PULL_UP, 0);
        if (mListener != null) {
            mListener.onFinishRefreshLoadMore();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the XML child, so they are drawn above it.
        mHeader = addIndicator(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mFooter = addIndicator(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private View addIndicator(int gravity) {
        ProgressBar bar = new ProgressBar(getContext());
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.WHITE);
        bar.setBackground(bg);
        // A white round background with a shadow of a tenth of its size, and padding of a sixth so
        // the spinner sits inside the circle. The indicator stays hidden until pulled.
        bar.setElevation(mIndicatorSize / 10f);
        int pad = mIndicatorSize / 6;
        bar.setPadding(pad, pad, pad, pad);
        bar.setVisibility(GONE);
        addView(bar, new LayoutParams(mIndicatorSize, mIndicatorSize, gravity));
        return bar;
    }

    /**
     * Returns the first child that is not an indicator, or null if the layout has no other child.
     */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeader && child != mFooter) {
                return child;
            }
        }
        return null;
    }

    /**
     * Shows the indicator pulled by the fraction (0 hidden, 1 at its resting place) and, when not
     * overlaid, moves the content along.
     */
    private void place(View indicator, int direction, float fraction) {
        if (indicator != null) {
            indicator.setVisibility(fraction > 0 ? VISIBLE : GONE);
            // At fraction 0 the indicator rests hidden just outside its edge, and at 1 it sits
            // half its size inside. For the 40 dp header that runs from -40 dp to +20 dp, and the
            // footer's -1 direction mirrors this from the bottom.
            indicator.setTranslationY(direction * (fraction * 1.5f - 1) * mIndicatorSize);
        }
        View content = getContent();
        // At fraction 0.5 with a 72 dp trigger, the content moves 36 dp down for a pull down, or
        // up for a pull up.
        if (content != null && !mOverLay) {
            content.setTranslationY(direction * fraction * mTrigger);
        }
    }

    /** Decides from a vertical move whether a pull starts; true when one did. */
    private boolean startPull(float dy) {
        View content = getContent();
        // No new pull starts while a refresh or load-more is running, so each needs its finish
        // call before the next.
        if (mRefreshing || mLoadingMore || content == null || !isEnabled()) {
            return false;
        }
        // canScrollVertically(-1) returns false when the content is at its top. A pull up also
        // needs load-more enabled and the content at its bottom. A move within the slop leaves
        // mPull at PULL_NONE.
        if (dy > mTouchSlop && !content.canScrollVertically(-1)) {
            mPull = PULL_DOWN;
        } else if (dy < -mTouchSlop && mLoadMore && !content.canScrollVertically(1)) {
            mPull = PULL_UP;
        }
        return mPull != PULL_NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                // Each gesture starts with no pull; a stale direction from the last gesture would
                // steal the new one.
                mPull = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPull == PULL_NONE && startPull(ev.getY() - mDownY)) {
                    // Distances are measured from where the pull started, so the slop is not
                    // counted as part of the pull.
                    mDownY = ev.getY();
                    // Returning true makes the child receive a cancel and sends the rest of the
                    // gesture to onTouchEvent.
                    return true;
                }
                break;
            default:
                break;
        }
        return mPull != PULL_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Measured from the down point, or from where the pull started once mDownY has been moved.
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taken so that a pull also works over a child that does not want touches.
                mDownY = ev.getY();
                mPull = PULL_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPull == PULL_NONE && startPull(dy)) {
                    mDownY = ev.getY();
                    // The same reset as in onInterceptTouchEvent, for gestures that arrive here
                    // directly.
                    dy = 0;
                }
                if (mPull != PULL_NONE) {
                    // With a 144 px trigger, a pull down of 72 px gives 0.5, a pull past 144 px
                    // stays at 1, and moving back above the start gives 0. For a pull up, mPull is
                    // -1 and dy is negative, so the fraction is positive as well.
                    float fraction = Math.max(0, Math.min(1, mPull * dy / mTrigger));
                    place(mPull == PULL_DOWN ? mHeader : mFooter, mPull, fraction);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release counts, so a cancel always hides the indicator; with PULL_NONE
                // the product is 0 and nothing is reached. Released at 150 px with a 144 px
                // trigger, the indicator stays and the listener is called; released at 100 px, it
                // hides.
                boolean reached = ev.getActionMasked() == MotionEvent.ACTION_UP && mPull * dy >= mTrigger;
                if (mPull == PULL_DOWN) {
                    mRefreshing = reached;
                    place(mHeader, PULL_DOWN, reached ? 1 : 0);
                    if (reached && mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else if (mPull == PULL_UP) {
                    mLoadingMore = reached;
                    place(mFooter, PULL_UP, reached ? 1 : 0);
                    if (reached && mListener != null) {
                        mListener.onRefreshLoadMore(this);
                    }
                }
                mPull = PULL_NONE;
                return true;
            default:
                return true;
        }
    }
}
