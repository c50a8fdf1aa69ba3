// Stand-in for eo.view.batterymeter.BatteryMeterView (the "batterymeter" view library, not served by
// Maven Central): an upright battery outline with a terminal on top, filled from the bottom by the
// charge level, with a bolt drawn over it while charging. Only the members the app calls.
package eo.view.batterymeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryMeterView extends View {

    private static final int COLOR_FRAME = 0xFF607D8B;
    private static final int COLOR_NORMAL = 0xFF4CAF50;
    private static final int COLOR_CRITICAL = 0xFFF44336;
    private static final int COLOR_CHARGING = 0xFFFFC107;
    private static final int CRITICAL_LEVEL = 15;

    private int chargeLevel;
    private boolean charging;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path bolt = new Path();

    public BatteryMeterView(Context context) {
        this(context, null);
    }

    public BatteryMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(COLOR_FRAME);
        fillPaint.setStyle(Paint.Style.FILL);
        boltPaint.setStyle(Paint.Style.FILL);
        boltPaint.setColor(0xFFFFFFFF);
    }

    /** Level in percent, kept within 0..100. */
    public void setChargeLevel(int chargeLevel) {
        this.chargeLevel = Math.max(0, Math.min(100, chargeLevel));
        invalidate();
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float stroke = Math.max(2f, w / 12f);
        float terminalHeight = h / 12f;
        framePaint.setStrokeWidth(stroke);

        // terminal
        fillPaint.setColor(COLOR_FRAME);
        rect.set(left + w * 0.3f, top, left + w * 0.7f, top + terminalHeight);
        canvas.drawRect(rect, fillPaint);

        // body outline
        float bodyTop = top + terminalHeight + stroke / 2;
        rect.set(left + stroke / 2, bodyTop, left + w - stroke / 2, top + h - stroke / 2);
        canvas.drawRoundRect(rect, stroke, stroke, framePaint);

        // level fill, from the bottom up
        float inset = stroke * 1.5f;
        float innerTop = bodyTop + inset;
        float innerBottom = top + h - inset;
        float fillTop = innerBottom - (innerBottom - innerTop) * chargeLevel / 100f;
        fillPaint.setColor(charging ? COLOR_CHARGING
                : (chargeLevel <= CRITICAL_LEVEL ? COLOR_CRITICAL : COLOR_NORMAL));
        rect.set(left + inset, fillTop, left + w - inset, innerBottom);
        canvas.drawRect(rect, fillPaint);

        if (charging) {
            float cx = left + w / 2;
            float cy = (innerTop + innerBottom) / 2;
            float bw = w / 4;
            float bh = (innerBottom - innerTop) / 3;
            bolt.reset();
            bolt.moveTo(cx + bw * 0.2f, cy - bh);
            bolt.lineTo(cx - bw, cy + bh * 0.15f);
            bolt.lineTo(cx, cy + bh * 0.15f);
            bolt.lineTo(cx - bw * 0.2f, cy + bh);
            bolt.lineTo(cx + bw, cy - bh * 0.15f);
            bolt.lineTo(cx, cy - bh * 0.15f);
            bolt.close();
            canvas.drawPath(bolt, boltPaint);
        }
    }
}
