/*
 * Draws its drawable through a base matrix that fits the image into the view, followed by a
 * supplementary matrix holding the user's zoom and pan. onTouchEvent feeds both gesture detectors,
 * whose pinch, scroll and double-tap callbacks all end in applyMatrix. applyMatrix bounds the pan,
 * sets the image matrix, copies scale and translation to the overlay and reports changes between
 * zoomed in and zoomed out. While an AsyncDrawable placeholder is set, the base matrix stays
 * identity and the image is drawn unscaled.
 */
package com.zaltafen.pmx_client.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener.ZoomMode;
import com.zaltafen.pmx_client.utils.AsyncDrawable;

/**
 * Shows a page image fitted into the view and zooms it by pinch and double tap. mIsHighQuality
 * tells whether the full-resolution bitmap is loaded. An overlay view follows the zoom, and single
 * taps are reported in the coordinates of the unzoomed view.
 */
public class ImageZoomView extends ImageView {

    /**
     * Upper bound of the supplementary scale in zoomBy; the lower bound is 1, the fitted size.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * Scale a double tap zooms to when the image is zoomed out.
     */
    private static final float DOUBLE_TAP_SCALE = 2.5f;
    private static final long ZOOM_DURATION = 250L;

    /**
     * Told about a single tap, in the coordinates the view has when zoomed out.
     */
    public interface OnImageTapListener {
        void onImageTap(float x, float y);
    }

    /**
     * Not read or written by this class itself.
     */
    public boolean mIsHighQuality;
    /** True while the view is on the page the reader shows; set by its PageFragment. */
    public boolean mIsShownPage;

    /**
     * Fits the drawable into the view with ScaleToFit.CENTER; recomputed when the drawable or the
     * view size changes.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * User zoom and pan, applied after the base matrix; identity means zoomed out.
     */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Product of base and supplementary matrix, reused by every applyMatrix call.
     */
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Buffer for reading matrix values without allocating.
     */
    private final float[] mMatrixValues = new float[9];

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private ValueAnimator mZoomAnimator;
    private OnInteractionChangedListener mInteractionListener;
    private OnImageTapListener mImageTapListener;
    private View mOverlayView;
    /**
     * Starts ZOOMED_OUT, so the listener is first told only when a zoom actually begins.
     */
    private ZoomMode mZoomMode = ZoomMode.ZOOMED_OUT;

    public ImageZoomView(Context context) {
        super(context);
        init(context);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Only the MATRIX scale type makes setImageMatrix affect the drawing.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event; zoomBy clamps the product,
                // e.g. scale 3.5 times factor 1.5 stops at 4.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is needed for the detector to deliver the later
                // scroll and tap callbacks.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning is ignored when zoomed out and during a pinch, so a two-finger gesture
                // does not also move the image.
                if (mZoomMode == ZoomMode.ZOOMED_IN && !mScaleDetector.isInProgress()) {
                    // distanceX is the previous position minus the current one, so it is negated
                    // to move the image with the finger; applyMatrix then bounds it.
                    mSuppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 threshold absorbs float error: any visible zoom goes back to 1,
                // otherwise the image zooms to 2.5 around the tap.
                float targetScale = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
                animateZoomTo(targetScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mImageTapListener != null) {
                    // Maps the tap through the inverse of the user zoom only, giving zoomed-out
                    // view coordinates; e.g. at scale 2 with no translation a tap at (200, 100)
                    // reports (100, 50).
                    float[] point = {e.getX(), e.getY()};
                    Matrix inverse = new Matrix();
                    mSuppMatrix.invert(inverse);
                    inverse.mapPoints(point);
                    mImageTapListener.onImageTap(point[0], point[1]);
                }
                return true;
            }
        });
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mInteractionListener = listener;
    }

    public void setOnImageTapListener(OnImageTapListener listener) {
        mImageTapListener = listener;
    }

    /**
     * The overlay must have the size and position of this view; it is scaled and moved with the
     * image.
     */
    public void setOverlayView(View overlayView) {
        mOverlayView = overlayView;
        // A top-left pivot makes the view's scale and translation act like the supplementary
        // matrix, which scales around the origin and then adds its translation.
        mOverlayView.setPivotX(0f);
        mOverlayView.setPivotY(0f);
        // Brings the new overlay to the current zoom at once.
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With two fingers down the pager must not take the gesture as a swipe.
        if (event.getPointerCount() > 1 || mZoomMode == ZoomMode.ZOOMED_IN) {
            // When zoomed in, one-finger drags pan the image instead of paging.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The scale detector sees each event first, so isInProgress is current when onScroll runs.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable needs a new fit; the user zoom in mSuppMatrix is kept.
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is 0 before layout, so the fit is redone once the real size is known.
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        // Reset first, so an unusable drawable or an unmeasured view leaves identity.
        mBaseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // The placeholder of a running decode is a snapshot of this view, already zoomed.
        if (drawable != null && !(drawable instanceof AsyncDrawable) && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // E.g. a 1000x1500 image in a 600x600 view scales by min(0.6, 0.4) = 0.4 to 400x600
            // and is shifted (600 - 400) / 2 = 100 to the right.
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private float getScale() {
        // Only the x scale is read; zooms always scale both axes equally and there is no rotation,
        // so it stands for both.
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Clamps the target to 1..4 and applies only the ratio needed to reach it, around the
        // focus; e.g. scale 3 and factor 2 give 4, so the matrix is scaled by 4/3.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        mSuppMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        applyMatrix();
    }

    private void animateZoomTo(final float targetScale, final float focusX, final float focusY) {
        // A running animation would keep calling zoomBy toward its own target.
        if (mZoomAnimator != null) {
            mZoomAnimator.cancel();
        }
        mZoomAnimator = ValueAnimator.ofFloat(getScale(), targetScale);
        mZoomAnimator.setDuration(ZOOM_DURATION);
        mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame scales by the animated value over the current scale, so the zoom
                // follows the animator even if bounds or a gesture changed it between frames.
                float scale = (Float) animation.getAnimatedValue();
                zoomBy(scale / getScale(), focusX, focusY);
            }
        });
        mZoomAnimator.start();
    }

    /**
     * Zooms out at once, e.g. when the page leaves the screen.
     */
    public void resetZoom() {
        if (mZoomAnimator != null) {
            mZoomAnimator.cancel();
        }
        // Identity leaves the fitted image; applyMatrix reports ZOOMED_OUT if it was zoomed in.
        mSuppMatrix.reset();
        applyMatrix();
    }

    /**
     * Keeps the zoomed image covering the view where it is larger than the view, and centred where
     * it is smaller, then draws and reports the zoom mode.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null && !(drawable instanceof AsyncDrawable)) {
            // Maps the drawable bounds through the full matrix and shifts the pan so no gap
            // appears; e.g. a 600 wide view with the image spanning 50..1250 moves it left by 50.
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mSuppMatrix);
            mDrawMatrix.mapRect(rect);
            mSuppMatrix.postTranslate(getBoundedDelta(rect.left, rect.right, getWidth()),
                    getBoundedDelta(rect.top, rect.bottom, getHeight()));
        }

        // Composed again because the bounding translation changed mSuppMatrix after the first
        // product.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        // With a placeholder the pan and zoom are not applied to the drawing, but they still reach
        // the overlay below.
        setImageMatrix(drawable instanceof AsyncDrawable ? new Matrix() : mDrawMatrix);

        mSuppMatrix.getValues(mMatrixValues);
        if (mOverlayView != null) {
            // Copies the user zoom only, not the full matrix, since the overlay has the size and
            // position of this view.
            mOverlayView.setScaleX(mMatrixValues[Matrix.MSCALE_X]);
            mOverlayView.setScaleY(mMatrixValues[Matrix.MSCALE_Y]);
            mOverlayView.setTranslationX(mMatrixValues[Matrix.MTRANS_X]);
            mOverlayView.setTranslationY(mMatrixValues[Matrix.MTRANS_Y]);
        }
        // The same 1.01 threshold as the double tap, so both agree on the mode.
        notifyZoomMode(mMatrixValues[Matrix.MSCALE_X] > 1.01f ? ZoomMode.ZOOMED_IN : ZoomMode.ZOOMED_OUT);
    }

    /**
     * Shift for one axis: centre when the image fits, e.g. size 400 in 600 starting at 0 gives
     * 100; otherwise close a gap at the start or end; zero when both edges are outside.
     */
    private float getBoundedDelta(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private void notifyZoomMode(ZoomMode mode) {
        // Fires only on a change, so the listener gets each transition once rather than on every
        // frame.
        if (mode != mZoomMode) {
            mZoomMode = mode;
            if (mInteractionListener != null) {
                mInteractionListener.onZoomChanged(mode);
            }
        }
    }

    /**
     * The rectangle the image takes in this view when zoomed out; empty without an image.
     */
    public RectF getBaseImageRect() {
        // Uses the base matrix only, ignoring the user zoom; a placeholder counts as no image and
        // gives an empty rect.
        RectF rect = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null && !(drawable instanceof AsyncDrawable)) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mBaseMatrix.mapRect(rect);
        }
        return rect;
    }
}
