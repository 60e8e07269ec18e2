/*
 * Keeps one Matrix that maps the drawable into the view and rebuilds it in three places. fit()
 * resets it to the fitted scale whenever the drawable or the view size changes; zoomBy() scales it
 * about the pinch focus reported by the ScaleGestureDetector; a one-finger move translates it.
 * Every change ends in keepInView(), which shifts the matrix so the picture is centred or gap-free
 * and then hands it to setImageMatrix. zoom tracks the scale relative to the fit, so the
 * 1..MAX_ZOOM clamp holds across refits. canPanHorizontally lets a pager decide whether a drag
 * pans the picture or turns the page.
 */
package com.obtevo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture whole, fitted and centred. A pinch zooms it, up to
 * MAX_ZOOM times the fitted size, about the fingers; one finger drags a zoomed picture. No gap
 * opens at an edge that the picture can fill.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    // The zoom relative to the fitted size.
    private float zoom = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        // The MATRIX scale type makes the view draw with whatever setImageMatrix sets, instead of
        // scaling the picture itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture drops any zoom and pan and starts fitted and centred.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable drawable = getDrawable();
        // Before layout, or for a drawable with no intrinsic size, there is nothing to fit, and
        // the matrix is left as it was.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller ratio makes the whole picture fit. For example, a 100 x 100 picture in a 200
        // x 100 view gives min(2, 1) = 1, and keepInView then centres it with a 50 px shift.
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        // setScale replaced the whole matrix, so the zoom relative to the fit starts over at 1.
        zoom = 1f;
        keepInView();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the accumulated zoom to 1..MAX_ZOOM and scales the matrix only by the ratio to
        // the previous zoom, so the matrix scale stays the fitted scale times zoom. For example,
        // at zoom 3.5 a factor of 1.5 gives 5.25, which is clamped to 4, and the matrix is scaled
        // by 4 / 3.5, about 1.14, about the focus.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        keepInView();
    }

    /** The picture's bounds in view coordinates, or null without a picture. */
    private RectF pictureBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    /** Centres the picture along an axis it doesn't fill, and closes any gap along one it does. */
    private void keepInView() {
        // Every caller has already checked for a drawable, so bounds is not null here.
        RectF bounds = pictureBounds();
        matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                correction(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift along one axis for a picture spanning start..end in a view of length size.
     * A picture no longer than the view is moved so its centre lands at size / 2. A longer one is
     * moved only when an edge has come inside the view, and by exactly the gap. With size 100:
     * span -50..350 needs no shift, span 20..420 shifts by -20, and span -380..20 shifts by 80.
     */
    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    /**
     * In View.canScrollHorizontally's sense: for a negative direction, whether part of the picture
     * is hidden past the left edge; for a positive one, past the right edge.
     */
    public boolean canPanHorizontally(int direction) {
        RectF bounds = pictureBounds();
        if (bounds == null) {
            return false;
        }
        // Rounding drops sub-pixel leftovers of the float matrix maths, so a picture that exactly
        // fills the width reports nothing hidden.
        return direction < 0 ? Math.round(bounds.left) < 0 : Math.round(bounds.right) > getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        // The scale detector sees every event, including the moves handled below. During a pinch,
        // the single-pointer check keeps those moves from also panning.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Follow the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    // Pans by the finger's movement since the last event. keepInView takes back
                    // any part of the move that would open a gap, so a fitted picture does not
                    // move at all.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                // Updated on every move, including two-finger ones, so a pan that follows a pinch
                // starts from the current finger position.
                lastX = event.getX();
                lastY = event.getY();
                break;

            default:
                break;
        }
        // Consuming every event while a picture is shown keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
