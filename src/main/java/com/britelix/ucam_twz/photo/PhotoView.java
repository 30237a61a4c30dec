/*
 * Draws its image through mShow, which is rebuilt as mBase followed by mSupp every time either
 * matrix changes. Gestures only edit mSupp: pinch and double tap scale it around a focus, scroll
 * translates it, and the inner RotateGestureDetector rotates it around the fingers' midpoint.
 * After each change, fixBounds measures the mapped image and adds a correcting translation, so the
 * image stays centred or keeps the view's edges covered. mScale and mDegrees track the total zoom
 * and turn held in mSupp, so they must always change together with it.
 */
package com.britelix.ucam_twz.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that, once enabled, fits its image in the view and lets the user pinch to zoom (up
 * to the maximum scale), drag the zoomed image, double-tap to zoom in or back and, when enabled,
 * turn it with two fingers; a turn snaps to a quarter turn when the fingers leave.
 */
public class PhotoView extends ImageView {
    /** Fits the image into the view. */
    private final Matrix mBase = new Matrix();
    /** The user's zoom, turn and drag, applied after the fit. */
    private final Matrix mSupp = new Matrix();
    /**
     * mBase followed by mSupp, as drawn; fixBounds also uses it for measuring.
     */
    private final Matrix mShow = new Matrix();
    /**
     * Reused for the mapped image bounds, so no object is allocated on each move.
     */
    private final RectF mRect = new RectF();
    /**
     * Total zoom held in mSupp, kept between 1 and mMaxScale by zoomTo.
     */
    private float mScale = 1;
    private float mMaxScale = 2.5f;
    /**
     * Total turn held in mSupp; it is a multiple of 90 after each snap.
     */
    private float mDegrees;
    private boolean mEnabled;
    private boolean mRotateEnabled;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private final RotateGestureDetector mRotateDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the factor since its last event, so multiplying by mScale
                // gives the absolute target zoom.
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the old position minus the new one, hence the
                // negation to follow the finger.
                mSupp.postTranslate(-distanceX, -distanceY);
                fixBounds();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 goes back to the fit; at the fit, a double tap zooms to the
                // maximum around the tapped point.
                zoomTo(mScale > 1 ? 1 : mMaxScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only when no second tap follows, so click listeners don't run on the first
                // tap of a double-tap zoom.
                return performClick();
            }
        });
        mRotateDetector = new RotateGestureDetector(new OnRotateListener() {
            @Override
            public void onRotate(float degrees, float focusX, float focusY) {
                mSupp.postRotate(degrees, focusX, focusY);
                mDegrees += degrees;
                fixBounds();
            }
        });
    }

    /** Turns the gestures on; the image is then placed by this view. */
    public void enable() {
        mEnabled = true;
        // The MATRIX scale type is what makes ImageView draw with setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        initBase();
    }

    public void setMaxScale(float maxScale) {
        // Values below 1 become 1, so the zoom range is never empty.
        mMaxScale = Math.max(1, maxScale);
    }

    /** Turns two-finger rotation on. */
    public void enableRotate() {
        mRotateEnabled = true;
    }

    /** Fits the image to the view's current size again, dropping any zoom, turn or drag. */
    public void initBase() {
        mSupp.reset();
        mScale = 1;
        mDegrees = 0;
        mBase.reset();
        Drawable d = getDrawable();
        // The content area inside the padding. Before layout it is 0 or less, so mBase stays the
        // identity.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && width > 0 && height > 0) {
            // CENTER keeps the aspect ratio. For example, a 2000x1000 image in a 1000x1000 area
            // scales by 0.5 to 1000x500 and sits 250 from the top.
            mBase.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called by the ImageView constructor, before this class has set up its fields.
        if (mEnabled) {
            initBase();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mEnabled) {
            initBase();
        }
    }

    private void apply() {
        mShow.set(mBase);
        mShow.postConcat(mSupp);
        setImageMatrix(mShow);
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // Clamped first, so both pinch and double tap respect 1 and mMaxScale.
        scale = Math.max(1, Math.min(mMaxScale, scale));
        // mSupp already holds mScale, so the ratio applies only the change: going from 2 to 2.5
        // scales by 1.25 about the focus.
        mSupp.postScale(scale / mScale, scale / mScale, focusX, focusY);
        mScale = scale;
        fixBounds();
    }

    /** Centres an image smaller than the view and keeps a larger one from leaving a gap at an edge. */
    private void fixBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        mShow.set(mBase);
        mShow.postConcat(mSupp);
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mShow.mapRect(mRect);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The correction is appended to mSupp after the user's changes, so it moves the image in
        // view coordinates.
        mSupp.postTranslate(shift(mRect.left, mRect.right, width), shift(mRect.top, mRect.bottom, height));
        apply();
    }

    private static float shift(float start, float end, float size) {
        // The image fits, so it is centred. For example, start 100 and end 500 in size 1000 give
        // (1000-400)/2-100 = 200, moving the image to 300..700.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // A larger image with a gap before it is pulled back to 0; a gap after its end is closed
        // by pushing it to the edge. For example, -300..700 in size 800 shifts by 100.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled, the view behaves as a plain ImageView.
        if (!mEnabled) {
            return super.onTouchEvent(ev);
        }
        if (mRotateEnabled) {
            // Rotation sees the event first, so the turn is applied before this event's scale and
            // scroll.
            mRotateDetector.onTouchEvent(ev);
        }
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // On release, a turn off a quarter is rounded: 100 degrees becomes 90, and 140 becomes 180
        // because Math.round(1.56) is 2. The rest of the turn is rotated about the view centre.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDegrees % 90 != 0) {
            float target = Math.round(mDegrees / 90) * 90;
            mSupp.postRotate(target - mDegrees, getWidth() / 2f, getHeight() / 2f);
            mDegrees = target;
            fixBounds();
        }
        if (getParent() != null) {
            // The parent may take over the gesture only while the image is at the fit and a single
            // finger is down.
            getParent().requestDisallowInterceptTouchEvent(mScale > 1 || ev.getPointerCount() > 1);
        }
        // Consumes every event, so the detectors receive the whole gesture from ACTION_DOWN on.
        return true;
    }

    /** Reports the turn of the line between the first two fingers, in degrees, since the last move. */
    private static class RotateGestureDetector {
        private final OnRotateListener mListener;
        private float mLastAngle;
        private boolean mActive;

        RotateGestureDetector(OnRotateListener listener) {
            mListener = listener;
        }

        void onTouchEvent(MotionEvent ev) {
            // With fewer than two fingers, any rotation ends; the next POINTER_DOWN takes a new
            // start angle.
            if (ev.getPointerCount() < 2) {
                mActive = false;
                return;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    mLastAngle = angle(ev);
                    mActive = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mActive) {
                        float angle = angle(ev);
                        float delta = angle - mLastAngle;
                        mLastAngle = angle;
                        // atan2 jumps between 180 and -180. Wrapping the delta makes a move from
                        // 179 to -179 a turn of 2 degrees, not -358.
                        if (delta > 180) {
                            delta -= 360;
                        } else if (delta < -180) {
                            delta += 360;
                        }
                        mListener.onRotate(delta, (ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mActive = false;
                    break;
                default:
                    break;
            }
        }

        private static float angle(MotionEvent ev) {
            // The angle of the line from pointer 0 to pointer 1, in (-180, 180]. With y pointing
            // down, a growing angle is a clockwise turn on screen, matching postRotate.
            return (float) Math.toDegrees(Math.atan2(ev.getY(1) - ev.getY(0), ev.getX(1) - ev.getX(0)));
        }
    }
}
