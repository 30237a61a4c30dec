/*
 * Draws a line chart from two parallel Float arrays: y values come from setValue and x values from
 * setValueName, and they are paired by index. Each setter swaps in its array, or an empty one for
 * null, and invalidates the view. onDraw then draws the axes, finds the data range and rounds the
 * y range to whole numbers. It maps every pair into the plot area as a dot, joins the dots with
 * one path, and adds five y labels and thinned-out x labels. The arrays can be set in either
 * order, and only the first min(lengths) pairs are drawn.
 */
package com.britelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * A line chart: the values (y) against their names (x, such as hours), drawn as a polyline with
 * dots over a pair of labelled axes. The axes scale to the data.
 */
public class DrawLineChart extends View {
    /**
     * Never null, because both setters replace a null argument with an empty array.
     */
    private Float[] mValues = new Float[0];
    private Float[] mNames = new Float[0];
    /**
     * Display density, so every margin, stroke width and text size below is given in dp.
     */
    private final float mDensity;
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public DrawLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mAxisPaint.setColor(Color.GRAY);
        mAxisPaint.setStrokeWidth(mDensity);
        mLinePaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        mLinePaint.setStrokeWidth(2 * mDensity);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(10 * mDensity);
    }

    /** The y values, one per point. */
    public void setValue(Float[] values) {
        mValues = values != null ? values : new Float[0];
        invalidate();
    }

    /** The x values, one per point, in the order of the y values. */
    public void setValueName(Float[] names) {
        mNames = names != null ? names : new Float[0];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The plot area is inset from the view: 36 dp at the left for the y labels, 20 dp at the
        // bottom for the x labels, and 12 dp at the top and right.
        float left = 36 * mDensity;
        float top = 12 * mDensity;
        float right = getWidth() - 12 * mDensity;
        float bottom = getHeight() - 20 * mDensity;
        canvas.drawLine(left, top, left, bottom, mAxisPaint);
        canvas.drawLine(left, bottom, right, bottom, mAxisPaint);

        int count = Math.min(mValues.length, mNames.length);
        // The axes are still drawn when there is no data. A view too small to leave a plot area
        // also stops here, which keeps the divisions below away from zero widths.
        if (count == 0 || right <= left || bottom <= top) {
            return;
        }
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE, xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            yMin = Math.min(yMin, mValues[i]);
            yMax = Math.max(yMax, mValues[i]);
            xMin = Math.min(xMin, mNames[i]);
            xMax = Math.max(xMax, mNames[i]);
        }
        // The y range is widened to whole numbers and kept at least 1 wide. Values 2.3 to 2.6 give
        // 2 to 3, and values all equal to 5.0 give 5 to 6 rather than a zero divisor.
        yMin = (float) Math.floor(yMin);
        yMax = Math.max((float) Math.ceil(yMax), yMin + 1);
        // If all x values are equal, the map below would divide by zero; widening by 1 puts every
        // point at the left edge instead.
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }

        // Five labels up the y axis, with a tick each.
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= 4; i++) {
            // The labels split the rounded range into quarters, so a range of 0 to 4 is labelled
            // 0.0, 1.0, 2.0, 3.0 and 4.0 from the bottom up.
            float value = yMin + (yMax - yMin) * i / 4;
            float y = bottom - (bottom - top) * i / 4;
            canvas.drawLine(left - 3 * mDensity, y, left, y, mAxisPaint);
            canvas.drawText(label(value), left - 4 * mDensity, y + 4 * mDensity, mTextPaint);
        }

        // The x labels are thinned out so that they do not overlap.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float labelWidth = mTextPaint.measureText("00.0") + 4 * mDensity;
        // Only every step-th x label is shown, where step is how many labels of the width of
        // "00.0" would share one label's room. For example, 24 points, 60 px labels and a 600 px
        // plot give ceil(2.4) = 3, so labels appear at indexes 0, 3, 6 and so on. This assumes the
        // x values are fairly evenly spaced.
        int step = Math.max(1, (int) Math.ceil(count * labelWidth / (right - left)));
        mPath.reset();
        for (int i = 0; i < count; i++) {
            // A linear map: with x from 0 to 23 on a 600 px plot, x = 12 lands about 313 px right
            // of left. The y value is flipped because screen y grows downward.
            float x = left + (right - left) * (mNames[i] - xMin) / (xMax - xMin);
            float y = bottom - (bottom - top) * (mValues[i] - yMin) / (yMax - yMin);
            if (i == 0) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
            // The dots are filled with the text paint. The path is stroked after the loop, so the
            // line lies over them.
            canvas.drawCircle(x, y, 2.5f * mDensity, mTextPaint);
            if (i % step == 0) {
                canvas.drawText(label(mNames[i]), x, bottom + 14 * mDensity, mTextPaint);
            }
        }
        canvas.drawPath(mPath, mLinePaint);
    }

    private static String label(float value) {
        // Locale.US keeps the decimal point a '.' on every device, with one decimal place.
        return String.format(Locale.US, "%.1f", value);
    }
}
