/*
 * Fits the drawable into the view with one matrix and keeps the user's zoom and pan in a second,
 * in view pixels. Each gesture edits the second matrix and calls applyMatrix, which composes both,
 * pulls empty edges out of sight and hands the result to the ImageView.
 */
package net.evvolor.power.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its picture in the view and lets the user zoom it (pinch, or double tap
 * between 1x and 3x) and drag the zoomed picture. At 1x touches are left to the parent, so a
 * ViewPager can swipe.
 */
public class PhotoView extends AppCompatImageView {

    private static final float MAX_SCALE = 3f;

    /**
     * Maps the drawable's own pixels into the view with a centred fit.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan, applied after baseMatrix, so its scale is the zoom over the fitted
     * picture.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called on super, because the image matrix only takes effect in the MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the resulting zoom to 1..MAX_SCALE and rescales the step to reach it: at
                // zoom 2.5 a factor of 1.5 would give 3.75, so the target is 3 and the applied
                // factor is 1.2.
                float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * factor));
                factor = target / getScale();
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > 1f) {
                    suppMatrix.reset();
                } else {
                    // From 1x this zooms to MAX_SCALE around the tapped point, which stays under
                    // the finger.
                    suppMatrix.postScale(MAX_SCALE, MAX_SCALE, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At 1x there is nothing to pan. dx and dy are the distance scrolled since the
                // last event, so they are negated to move the picture with the finger.
                if (getScale() <= 1f) return false;
                suppMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    /** The zoom on top of the fitted picture, 1 when not zoomed. */
    public float getScale() {
        // Only uniform scales are ever applied, so the X scale is the zoom.
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (suppMatrix == null) return; // called from the ImageView constructor for a src attribute
        suppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the size is zero and the fit stays identity, so it is rebuilt once a size
        // arrives.
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // While zoomed, or with two fingers down, the parent may not take the gesture. At 1x
            // with one finger it can, so a pager still swipes.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        return true;
    }

    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        // A missing drawable, a view not yet laid out, or a drawable without an intrinsic size
        // leaves the fit as identity.
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            // Scales uniformly to fit inside the view and centres the result: a 1000x500 picture
            // in a 500x500 view is drawn at 0.5 as 500x250, 125 pixels from the top.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        // Keeps the zoomed picture covering the view: no empty edge is dragged into sight.
        Drawable d = getDrawable();
        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0, dy = 0;
            // If the picture is narrower than the view, it is centred: width 400 in a 500 view
            // with left 30 gives dx 20. If it is wider, whichever edge has come inside the view is
            // snapped back to that view edge.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The correction is written into suppMatrix too, so it persists into the next gesture.
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }
}
