/*
 * Draws two handles over a numeric scale and lets a drag move one of them. toX turns scale values
 * into pixels for onDraw, and toValue turns touch x back into scale values. On ACTION_DOWN the
 * nearer thumb is stored in mActive. Each ACTION_MOVE clamps that thumb between a scale end and
 * the other thumb, and ACTION_UP or ACTION_CANCEL releases it. Every change calls invalidate, so
 * onDraw always reads the current mThumbs.
 */
package com.britelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range of a scale (such as the milliseconds of a clip):
 * thumb 0 is the start and thumb 1 the end, and they cannot cross. The listener hears the user's
 * drags only; values set from code are not reported.
 */
public class RangeSeekBar extends View {

    public interface RangeSeekBarListener {
        void onCreateSeekBar(int index, float value);

        void onBeginSeek(int index, float value);

        void onSeek(int index, float value);

        void onEndSeek(int index, float value);
    }

    /**
     * Values are in scale units, not pixels: index 0 is the start and index 1 the end. Both stay 0
     * until distributeThumbsEvenly or setThumbValue sets them.
     */
    private final float[] mThumbs = new float[2];
    private float mMin = 0;
    private float mMax = 100;
    private RangeSeekBarListener mListener;
    /**
     * Index of the thumb owned by the current gesture, or -1 when none is owned. MOVE and UP leave
     * the thumbs alone while it is -1.
     */
    private int mActive = -1;
    /**
     * Pixel width of a handle. Half of it is kept free at each edge, so a thumb at the minimum or
     * maximum is drawn fully inside the view.
     */
    private final float mThumbWidth;
    private final Paint mShadePaint = new Paint();
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 12 dp in pixels; for example, 24 px at density 2.
        mThumbWidth = 12 * density;
        mShadePaint.setColor(Color.argb(0x99, 0, 0, 0));
        mThumbPaint.setColor(Color.rgb(0xFF, 0x8F, 0x00));
        mThumbPaint.setStrokeWidth(3 * density);
    }

    public void setListener(RangeSeekBarListener listener) {
        mListener = listener;
    }

    /**
     * The thumbs are not re-clamped here, so values set earlier can lie outside the new range
     * until they are moved.
     */
    public void setScaleRangeMin(float min) {
        mMin = min;
        invalidate();
    }

    public void setScaleRangeMax(float max) {
        mMax = max;
        invalidate();
    }

    /** Spreads the thumbs over the scale: thumb 0 at the minimum, thumb 1 at the maximum. */
    public void distributeThumbsEvenly() {
        mThumbs[0] = mMin;
        mThumbs[1] = mMax;
        invalidate();
        if (mListener != null) {
            mListener.onCreateSeekBar(0, mThumbs[0]);
            mListener.onCreateSeekBar(1, mThumbs[1]);
        }
    }

    /** Moves a thumb, kept within the scale. The listener is not called. */
    public void setThumbValue(int index, float value) {
        // Only the scale bounds are applied here, not the other thumb's value. The index must be 0
        // or 1.
        mThumbs[index] = Math.max(mMin, Math.min(mMax, value));
        invalidate();
    }

    public float getThumbValue(int index) {
        return mThumbs[index];
    }

    /**
     * Maps a value to a thumb centre across the width less one thumb. Example: width 224, thumb
     * 24, range 0..100. A value of 50 gives 12 + 0.5 * 200 = 112. An empty or inverted range uses
     * a span of 1, so nothing is divided by zero.
     */
    private float toX(float value) {
        float span = mMax > mMin ? mMax - mMin : 1;
        return mThumbWidth / 2 + (value - mMin) / span * (getWidth() - mThumbWidth);
    }

    /**
     * Inverse of toX. The width is floored at 1, so a view narrower than a thumb cannot divide by
     * zero or flip sign. In the example above, x = 112 gives 100 / 200 * 100 = 50. The result is
     * not clamped here; ACTION_MOVE clamps it.
     */
    private float toValue(float x) {
        float width = Math.max(1, getWidth() - mThumbWidth);
        return mMin + (x - mThumbWidth / 2) / width * (mMax - mMin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float start = toX(mThumbs[0]);
        float end = toX(mThumbs[1]);
        int height = getHeight();
        // Shade what is outside the range, frame what is inside, and draw the two handles.
        canvas.drawRect(0, 0, start, height, mShadePaint);
        canvas.drawRect(end, 0, getWidth(), height, mShadePaint);
        canvas.drawLine(start, 0, end, 0, mThumbPaint);
        canvas.drawLine(start, height, end, height, mThumbPaint);
        canvas.drawRect(start - mThumbWidth / 2, 0, start + mThumbWidth / 2, height, mThumbPaint);
        canvas.drawRect(end - mThumbWidth / 2, 0, end + mThumbWidth / 2, height, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled bar returns false, so the touch can go to other views.
        if (!isEnabled()) {
            return false;
        }
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The nearer thumb is taken when the touch lands close enough to it.
                float d0 = Math.abs(x - toX(mThumbs[0]));
                float d1 = Math.abs(x - toX(mThumbs[1]));
                // When the distances tie, as with both thumbs at one x, a touch to the right takes
                // thumb 1 and any other takes thumb 0. Overlapping thumbs can therefore still be
                // pulled apart in either direction.
                int index = d1 < d0 || (d1 == d0 && x > toX(mThumbs[1])) ? 1 : 0;
                // A touch more than two thumb widths from both thumbs is refused, so it starts no
                // drag.
                if (Math.min(d0, d1) > mThumbWidth * 2) {
                    return false;
                }
                mActive = index;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the gesture over while a thumb is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onBeginSeek(index, mThumbs[index]);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (mActive >= 0) {
                    // Thumb 0 is bounded by the minimum and thumb 1, and thumb 1 by thumb 0 and
                    // the maximum, so a drag keeps start <= end.
                    float low = mActive == 0 ? mMin : mThumbs[0];
                    float high = mActive == 0 ? mThumbs[1] : mMax;
                    mThumbs[mActive] = Math.max(low, Math.min(high, toValue(x)));
                    invalidate();
                    if (mListener != null) {
                        mListener.onSeek(mActive, mThumbs[mActive]);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mActive >= 0) {
                    // The index is kept in a local because mActive is reset before the listener is
                    // told which thumb ended.
                    int index = mActive;
                    mActive = -1;
                    if (mListener != null) {
                        mListener.onEndSeek(index, mThumbs[index]);
                    }
                }
                return true;
            // Any other action, such as a second pointer, is consumed without effect.
            default:
                return true;
        }
    }
}
