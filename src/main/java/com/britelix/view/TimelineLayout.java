/*
 * Forces a vertical stack and, once the children are laid out, draws one line and a dot per
 * visible row at the middle of the left padding. Child positions are read on every draw. The
 * constructor widens that padding so the gutter always exists.
 */
package com.britelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout that draws a timeline in its left gutter: a line from the first row to
 * the last and a dot beside each row.
 */
public class TimelineLayout extends LinearLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotRadius;

    public TimelineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // A LinearLayout without a background skips onDraw unless this flag is cleared, and then
        // the timeline would not appear.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mDotRadius = 4 * density;
        mPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        mPaint.setStrokeWidth(2 * density);
        // The gutter is 24 dp. A larger left padding from the layout is kept as it is.
        int gutter = (int) (24 * density);
        if (getPaddingLeft() < gutter) {
            setPadding(gutter, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // Half the left padding; a 48 px gutter puts the line at x = 24.
        float x = getPaddingLeft() / 2f;
        // The line runs between the centres of the first and last children even when those
        // children are GONE, while the dots skip GONE children.
        float first = centerY(getChildAt(0));
        float last = centerY(getChildAt(count - 1));
        canvas.drawLine(x, first, x, last, mPaint);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                canvas.drawCircle(x, centerY(child), mDotRadius, mPaint);
            }
        }
    }

    /**
     * Uses layout positions, so the value is meaningful only after layout.
     */
    private static float centerY(View child) {
        return (child.getTop() + child.getBottom()) / 2f;
    }
}
