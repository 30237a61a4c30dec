/*
 * Clips the image to a shape that is rebuilt in every onDraw from the current size, mode and
 * radius, then lets ImageView draw inside that clip.
 */
package com.britelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to a circle (the default, used for avatars) or, in mode 2, to a rectangle
 * with rounded corners.
 */
public class RoundImageView extends ImageView {
    private static final int MODE_CIRCLE = 1;
    private static final int MODE_ROUND_RECT = 2;

    /**
     * Any value other than 2 draws the circle.
     */
    private int mMode = MODE_CIRCLE;
    private float mRadius;
    private final Path mClip = new Path();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 1 = circle, 2 = rounded rectangle. */
    public void setRoundMode(int mode) {
        mMode = mode;
        invalidate();
    }

    /** Corner radius of the rounded rectangle, in dp. */
    public void setRound(int radius) {
        // Stored in pixels; for example, 8 dp at density 3 is 24 px.
        mRadius = radius * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mClip.reset();
        if (mMode == MODE_ROUND_RECT) {
            mClip.addRoundRect(0, 0, w, h, mRadius, mRadius, Path.Direction.CW);
        } else {
            // The circle's diameter is the shorter side, centred. A 200x100 view shows a 100 px
            // circle centred at (100, 50).
            mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        }
        // The save count is restored after super.onDraw, so the clip does not affect later drawing
        // on the same canvas.
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
