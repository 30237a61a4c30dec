/*
 * Lays its children side by side, each measured to the pager's exact size, and shows one of them
 * by scrolling the pager itself to page * width. Touch events pass through touchDown and checkDrag
 * from both onInterceptTouchEvent and onTouchEvent. Once a sideways drag starts, the pager follows
 * the finger, and on release it picks the next, previous or same page from the distance and fling
 * speed. switchTo is the only place mCurPage changes: it clamps the page, tells the listener
 * before and after, and either scrolls at once or runs the Scroller, which computeScroll advances
 * frame by frame.
 */
package com.britelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager whose pages are its child views (from the layout XML), each as large as the
 * pager. A horizontal swipe moves to the neighbouring page; {@link #setCurrentPage} jumps at once.
 * The listener hears about every change of page.
 */
public class HzScrollPageView extends ViewGroup {

    /**
     * Both calls come only when the page index actually changes, never when the current page is
     * selected again.
     */
    public interface PageSwitchListener {
        /** The current page is about to become {@code num}. */
        void onPageSwitchBefore(View page, int num);

        /** Page {@code num} is now the current page. */
        void onPageSwitchAfter(View page, int num);
    }

    private final Scroller mScroller;
    private final int mTouchSlop;
    /**
     * Five times the platform's minimum fling speed, in pixels per second, so only a quick flick
     * turns a page without dragging a third of the width.
     */
    private final int mFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private PageSwitchListener mListener;
    /**
     * Index of the page shown or being scrolled to. It is set only by switchTo, which keeps it
     * within the children.
     */
    private int mCurPage;
    private int mHitsEdge;
    private boolean mScrollCycle;
    private boolean mLockScroll;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    /**
     * Whether this gesture may turn pages, decided once at touch down.
     */
    private boolean mAccepted;
    private boolean mDragging;

    public HzScrollPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mFlingVelocity = config.getScaledMinimumFlingVelocity() * 5;
    }

    public void setPageSwitchListener(PageSwitchListener listener) {
        mListener = listener;
    }

    /** Width in pixels of the zone at each side where a swipe may start; 0 = anywhere. */
    public void setHitsEdge(int edge) {
        mHitsEdge = edge;
    }

    /** Whether a swipe past the last page wraps to the first, and back. */
    public void setScrollCycle(boolean cycle) {
        mScrollCycle = cycle;
    }

    /** Locks the current page: swipes are ignored while locked. */
    public void setLockScroll(boolean lock) {
        mLockScroll = lock;
    }

    public int getCurrentPage() {
        return mCurPage;
    }

    public void setCurrentPage(int page) {
        switchTo(page, false);
    }

    private void switchTo(int page, boolean smooth) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // Out-of-range requests are clamped: with 3 pages, -1 gives 0 and 7 gives 2.
        page = Math.max(0, Math.min(count - 1, page));
        boolean changed = page != mCurPage;
        if (changed && mListener != null) {
            // Fired before mCurPage changes, so getCurrentPage still returns the old page here.
            mListener.onPageSwitchBefore(getChildAt(page), page);
        }
        mCurPage = page;
        int targetX = page * getWidth();
        // Stops any running animation, so its last frames do not scroll away from the new target.
        mScroller.abortAnimation();
        if (smooth) {
            // Animates for 300 ms from wherever the drag left the scroll. With smooth set, the
            // after-call below fires as the animation starts, not when it ends.
            mScroller.startScroll(getScrollX(), 0, targetX - getScrollX(), 0, 300);
            postInvalidateOnAnimation();
        } else {
            scrollTo(targetX, 0);
        }
        if (changed && mListener != null) {
            mListener.onPageSwitchAfter(getChildAt(page), page);
        }
    }

    @Override
    public void computeScroll() {
        // Runs on each redraw while the Scroller is active, and asks for the next frame until it
        // finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // After a resize the pages move, so the scroll is reset to the current page's new
        // position, unless an animation is still heading there.
        if (mScroller.isFinished()) {
            scrollTo(mCurPage * width, 0);
        }
    }

    /** Starts a drag once the finger has moved mostly sideways past the touch slop. */
    private void checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // The move must be more sideways than vertical, so that a mainly vertical move is left to
        // any scrolling parent. It must also pass the slop, so that taps still reach the children.
        if (mAccepted && !mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            mLastX = ev.getX();
            if (getParent() != null) {
                // From here on, a parent cannot take the gesture back.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void touchDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastX = mDownX;
        mDragging = false;
        // With width 1080 and edge 100, a touch down at x = 50 or x = 1000 may swipe, but one at x
        // = 500 may not. A locked pager, or one with fewer than two pages, never swipes.
        mAccepted = !mLockScroll && getChildCount() > 1
                && (mHitsEdge <= 0 || mDownX < mHitsEdge || mDownX > getWidth() - mHitsEdge);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                break;
            default:
                break;
        }
        // Once dragging starts this returns true, so the child gets a cancel and the rest of the
        // gesture arrives at onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch down reaches here directly when no child took it, so the gesture state is reset
        // here too.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDown(ev);
        }
        if (!mAccepted) {
            // Returning false for an unaccepted down means the rest of the gesture is not
            // delivered to this view.
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                if (mDragging) {
                    int maxX = (getChildCount() - 1) * getWidth();
                    // The scroll follows the finger's movement since the last event. It is clamped
                    // between the first and last page, so the drag cannot run past either end.
                    int x = (int) (getScrollX() + mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(maxX, x)), 0);
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int target = mCurPage;
                if (mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    float moved = ev.getX() - mDownX;
                    // Moving a third of the width, or flinging fast enough in the same direction,
                    // turns the page. At width 1080, a 400 px leftward move goes to the next page,
                    // while a 300 px one does so only if the fling is fast.
                    if (moved < 0 && (-moved > getWidth() / 3f || velocity < -mFlingVelocity)) {
                        target++;
                    } else if (moved > 0 && (moved > getWidth() / 3f || velocity > mFlingVelocity)) {
                        target--;
                    }
                    if (mScrollCycle) {
                        // With cycling on, -1 wraps to the last page and count wraps to the first,
                        // and the scroll then animates across all the pages between. Without
                        // cycling, switchTo clamps at the ends.
                        target = (target + getChildCount()) % getChildCount();
                    }
                }
                // A cancel, or a release without a drag, keeps target at mCurPage, so the page
                // just slides back into place.
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                switchTo(target, true);
                break;
            default:
                break;
        }
        return true;
    }
}
