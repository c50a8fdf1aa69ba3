/*
 * setRealTimeValue clamps and redraws, and onMeasure makes the view square. onDraw derives the
 * stroke, radius and text size from the shorter side, then draws a faint full track, a green arc
 * for the value, the ticks and the number.
 */
package net.evvolor.power.view.dash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 仪表盘: a 240° arc from 0 to 100 with a tick every 10, the part up to the current value in a
 * second colour, and the value written in the middle. The speed test feeds it with
 * setRealTimeValue; values outside 0..100 are shown at the nearest end.
 */
public class DashboardView1 extends View {

    private static final int MIN = 0;
    private static final int MAX = 100;
    /**
     * Canvas angles run clockwise from 3 o'clock, so the arc starts at 150° (lower left) and ends
     * at 390°, that is 30° (lower right), leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 150;
    private static final float SWEEP_ANGLE = 240;

    private int realTimeValue = MIN;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public DashboardView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
    }

    public void setRealTimeValue(int value) {
        realTimeValue = Math.max(MIN, Math.min(MAX, value));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is squared on the shorter side; if one side measured 0, the other side is used
        // so the view does not collapse.
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (side == 0) {
            side = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        // Example: a 320 px side gives stroke 20, radius 140 and text size 64.
        float stroke = size / 16;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is drawn centred on the radius, so insetting by a whole stroke keeps it and
        // its round caps inside the view.
        float radius = size / 2 - stroke;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(0x55FFFFFF);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        arcPaint.setColor(0xFF4CAF50);
        // Example: value 25 sweeps 240*25/100 = 60°.
        canvas.drawArc(arcRect, START_ANGLE,
                SWEEP_ANGLE * (realTimeValue - MIN) / (MAX - MIN), false, arcPaint);

        // 刻度
        arcPaint.setStrokeWidth(stroke / 4);
        arcPaint.setColor(Color.WHITE);
        // i from 0 to 10 gives eleven ticks, one every 10 units, with both ends included.
        for (int i = 0; i <= 10; i++) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / 10);
            // Ticks run from 1.5 to 1 stroke inside the radius, leaving half a stroke between them
            // and the arc's inner edge.
            float inner = radius - stroke * 1.5f;
            float outer = radius - stroke;
            canvas.drawLine(cx + (float) (inner * Math.cos(angle)), cy + (float) (inner * Math.sin(angle)),
                    cx + (float) (outer * Math.cos(angle)), cy + (float) (outer * Math.sin(angle)), arcPaint);
        }

        textPaint.setTextSize(size / 5);
        // The baseline is lowered by size/15 so the digits sit about at the centre.
        canvas.drawText(String.valueOf(realTimeValue), cx, cy + size / 15, textPaint);
    }
}
