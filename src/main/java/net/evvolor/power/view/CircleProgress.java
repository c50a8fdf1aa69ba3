/*
 * Draws a circular progress indicator: a full background circle or ring, an optional secondary arc
 * and the main progress arc, all starting at startDegree. setProgress records a start angle, a
 * target angle and a time window. onDraw eases between those angles with a DecelerateInterpolator
 * and keeps invalidating until the window ends. displayedAngle stores the last drawn angle so a
 * new setProgress continues from where the arc currently is. Paint settings are applied in one
 * place, updatePaint, which does nothing until init has run; arc bounds are recomputed on every
 * size change.
 */
package net.evvolor.power.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import net.evvolor.power.R;

// 圆形进度条
public class CircleProgress extends View {
    private int max = 100;
    private int progress = 0;
    private int secondaryProgress = 0;
    private float startAngle = 0;
    private float targetAngle = 0;

    private float displayedAngle;

    private long startTime;
    private long endTime;

    private RectF arcBounds = new RectF();
    private boolean fill = true;

    private Drawable background;
    private int padding = 1;

    private int paintColor = 0xFFFFFFFF;
    private int bottomPaintColor = 0xFF888888;

    private int startDegree = -90;

    private int strokeWidth;

    private Paint progressPaint = new Paint();
    private Paint bottomPaint = new Paint();
    private Paint secondPaint = new Paint();

    /**
     * Static, so it is shared by all instances; it only maps time fractions and holds no per-view
     * state.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();

    private boolean initialized = false;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress);
        max = array.getInteger(R.styleable.CircleProgress_cp_max, 100);

        boolean fill = array.getBoolean(R.styleable.CircleProgress_cp_fill, true);
        int paintWidth = array.getDimensionPixelSize(R.styleable.CircleProgress_cp_paintWidth, 10);
        setFill(fill);
        // The stroke width is only read in stroke mode; in fill mode strokeWidth stays 0.
        if (!fill) {
            setPaintWidth(paintWidth);
        }
        setPaintColor(array.getColor(R.styleable.CircleProgress_cp_paintColor, 0xFFFFFFFF));

        padding = array.getDimensionPixelSize(R.styleable.CircleProgress_cp_padding, 1);

        array.recycle();

        // The setters above run before initialized is true, so their updatePaint calls return
        // early; init applies the collected values once.
        init(context);
    }

    private void init(Context context) {
        progressPaint.setAntiAlias(true);
        bottomPaint.setAntiAlias(true);
        secondPaint.setAntiAlias(true);
        bottomPaint.setColor(bottomPaintColor);
        secondPaint.setColor(getResources().getColor(R.color.transparent30));

        initialized = true;

        updatePaint();
    }

    private float angleForProgress(int progress) {
        // This is integer arithmetic that divides by max. For example, 33 of 100 gives 11880 / 100
        // = 118, truncated before the float conversion.
        return progress * 360 / max;
    }

    private void updatePaint() {
        if (!initialized) return;

        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(paintColor);
        bottomPaint.setColor(bottomPaintColor);
        bottomPaint.setStrokeWidth(strokeWidth);
        secondPaint.setStrokeWidth(strokeWidth);
        if (fill) {
            progressPaint.setStyle(Paint.Style.FILL);
            bottomPaint.setStyle(Paint.Style.FILL);
            secondPaint.setStyle(Paint.Style.FILL);

        } else {
            progressPaint.setStyle(Paint.Style.STROKE);
            bottomPaint.setStyle(Paint.Style.STROKE);
            secondPaint.setStyle(Paint.Style.STROKE);
        }
    }

    public void updateBounds(int w, int h) {
        if (padding != 0) {
            // Inset by half the stroke so the stroke stays inside the view. With w = 100, padding
            // 1 and stroke 10, the bounds run from 6 to 94.
            arcBounds.set(padding + strokeWidth / 2, padding + strokeWidth / 2, w - strokeWidth / 2 - padding, h - strokeWidth / 2 - padding);
        } else {
            // A padding attribute of 0 falls back to the view's own four paddings.
            int pl = getPaddingLeft(), pr = getPaddingRight(), pt = getPaddingTop(), pb = getPaddingBottom();
            arcBounds.set(pl + strokeWidth / 2, pt + strokeWidth / 2, w - pr - strokeWidth / 2, h - pb - strokeWidth / 2);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // background is assigned in onMeasure; when a background drawable exists, the grey base
        // circle is not drawn.
        if (background == null) {
            canvas.drawArc(arcBounds, 0, 360, fill, bottomPaint);
        }

        float currentAngle = targetAngle;
        long now = SystemClock.elapsedRealtime();
        if (endTime > now) {
            // This is the fraction of the animation window that has passed. For a start of 1000,
            // an end of 1720 and now at 1360, it is 0.5, which the decelerating curve maps to more
            // than 0.5.
            float percentTime = (float) (now - startTime) / (float) (endTime - startTime);
            float progress = interpolator.getInterpolation(percentTime);

            currentAngle = startAngle + progress * (targetAngle - startAngle);
        }

        displayedAngle = currentAngle;

        if (secondaryProgress > 0) {
            // The secondary arc sweeps the current angle plus the secondary angle, so it extends
            // past the primary arc, which is drawn over it afterwards.
            canvas.drawArc(arcBounds, startDegree, currentAngle + angleForProgress(secondaryProgress), fill, secondPaint);
        }

        canvas.drawArc(arcBounds, startDegree, currentAngle, fill, progressPaint);

        // The view keeps scheduling frames only while the window is still open; the last frame
        // lands on targetAngle.
        if (endTime > now) {
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // use the background's minimum size when a background is set
        background = this.getBackground();
        if (background != null) {
            // A background's minimum size replaces the spec sizes, and resolveSize then clamps the
            // result to the parent's constraints.
            w = background.getMinimumWidth();
            h = background.getMinimumHeight();
        }
        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);


        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateBounds(w, h);
    }

    public void setBottomPaintColor(int bottomPaintColor) {
        this.bottomPaintColor = bottomPaintColor;
        updatePaint();
    }

    public void setFill(boolean fill) {
        this.fill = fill;
        updatePaint();
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
        updatePaint();
    }

    public void setPaintWidth(int paintWidth) {
        this.strokeWidth = paintWidth;
        updatePaint();
    }

    synchronized public void setProgress(int progress) {
        // Values outside 0..max are silently ignored.
        if (progress < 0 || progress > max) return;

        this.progress = progress;

        startTime = SystemClock.elapsedRealtime();
        targetAngle = angleForProgress(progress);
        // The duration is 4ms per degree of travel; going from 0° to 180° takes 720ms.
        endTime = SystemClock.elapsedRealtime() + (int) (Math.abs(targetAngle - displayedAngle) * 4);
        startAngle = displayedAngle;

        postInvalidate();
    }

    synchronized public void setProgressWithOutAnim(int progress) {
        if (progress < 0 || progress > max) return;

        this.progress = progress;

        // endTime is left unchanged, so with no animation in progress onDraw draws targetAngle
        // directly.
        targetAngle = angleForProgress(progress);
        startAngle = displayedAngle;

        postInvalidate();
    }
}
