/*
 * Driven by two setters: setProgressAndIndex clamps the level and finds the last node reached;
 * setStateTextAnimIndex picks the highlighted label and starts an endless alpha pulse once, whose
 * updates redraw the view. onDraw spaces the three nodes evenly, fills the line up to the level,
 * and colours nodes and labels from nodeIndex, stateIndex and stateAlpha. Detaching cancels the
 * pulse, and a later setStateTextAnimIndex builds a new one.
 */
package net.evvolor.power.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import net.evvolor.power.R;
import net.evvolor.power.util.DensityUtil;

/**
 * The three charging stages (fast, continuous, trickle) as nodes on a line. The line fills with the
 * battery level: the first node is reached from 0, the second at 80 and the third at 100. The label
 * of the current stage is drawn highlighted and pulses. Drawn light, for a coloured header.
 */
public class NodeProgressBar extends View {

    /**
     * Each node's reaching level; the list starts at 0 so every clamped level maps to a node, and
     * its three entries pair with the three stateTexts.
     */
    private static final int[] NODE_LEVELS = {0, 80, 100};
    private static final int COLOR_ACTIVE = 0xffffffff;
    private static final int COLOR_INACTIVE = 0x66ffffff;
    private static final int COLOR_STATE = 0xffffeb3b;
    private static final int COLOR_TEXT = 0xb3ffffff;

    private final String[] stateTexts;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float nodeRadius;
    private final float lineWidth;

    private int progress;
    private int nodeIndex;
    private int stateIndex;
    private int stateAlpha = 255;
    private ValueAnimator stateAnim;

    public NodeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        stateTexts = new String[]{context.getString(R.string.node_state_fast),
                context.getString(R.string.node_state_continuous), context.getString(R.string.node_state_trickle)};
        nodeRadius = DensityUtil.dpToPx(context, 6);
        lineWidth = DensityUtil.dpToPx(context, 3);
        linePaint.setStrokeWidth(lineWidth);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the battery level; the nodes up to the last one the level has reached light up.
     */
    public void setProgressAndIndex(int progress) {
        // Example: 120 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, 100));
        int index = 0;
        // Keeps the last node whose level is at or below progress: 79 gives 0, 80 gives 1, 100
        // gives 2.
        for (int i = 0; i < NODE_LEVELS.length; i++) {
            if (this.progress >= NODE_LEVELS[i]) {
                index = i;
            }
        }
        nodeIndex = index;
        invalidate();
    }

    /**
     * Chooses the stage whose label is highlighted and pulses.
     */
    public void setStateTextAnimIndex(int index) {
        // onDraw highlights the label whose position equals this index, so an index outside 0..2
        // highlights none.
        stateIndex = index;
        // The animator is built once; later calls only move the highlight and the pulse keeps its
        // phase.
        if (stateAnim == null) {
            // Alpha runs from 255 down to 80 over 800 ms and back again, with no end.
            stateAnim = ValueAnimator.ofInt(255, 80);
            stateAnim.setDuration(800);
            stateAnim.setRepeatMode(ValueAnimator.REVERSE);
            stateAnim.setRepeatCount(ValueAnimator.INFINITE);
            stateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    stateAlpha = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
            stateAnim.start();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (stateAnim != null) {
            stateAnim.cancel();
            // Nulling it lets the next setStateTextAnimIndex rebuild and restart the pulse after
            // the view is attached again.
            stateAnim = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height covers the node diameter, an 8 dp gap and 1.5 text sizes for the labels below,
        // plus vertical padding; the width takes whatever the parent offers.
        int height = (int) (nodeRadius * 2 + DensityUtil.dpToPx(getContext(), 8) + textPaint.getTextSize() * 1.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the first label's width is kept free at each end, so the end labels, centred on
        // their nodes, have room.
        float textHalf = textPaint.measureText(stateTexts[0]) / 2;
        float left = getPaddingLeft() + textHalf;
        float right = getWidth() - getPaddingRight() - textHalf;
        // Three nodes give two segments.
        float segment = (right - left) / (NODE_LEVELS.length - 1);
        float cy = getPaddingTop() + nodeRadius;

        // The filled part: whole segments up to the reached node, then the share of the next one.
        float filled = segment * nodeIndex;
        if (nodeIndex < NODE_LEVELS.length - 1) {
            filled += segment * (progress - NODE_LEVELS[nodeIndex])
                    / (float) (NODE_LEVELS[nodeIndex + 1] - NODE_LEVELS[nodeIndex]);
        }
        linePaint.setColor(COLOR_INACTIVE);
        canvas.drawLine(left, cy, right, cy, linePaint);
        linePaint.setColor(COLOR_ACTIVE);
        canvas.drawLine(left, cy, left + filled, cy, linePaint);

        // Baseline of the labels: below the node circle, past the 8 dp gap, one text size down.
        float textY = cy + nodeRadius + DensityUtil.dpToPx(getContext(), 8) + textPaint.getTextSize();
        for (int i = 0; i < NODE_LEVELS.length; i++) {
            float cx = left + segment * i;
            nodePaint.setColor(i <= nodeIndex ? COLOR_ACTIVE : COLOR_INACTIVE);
            canvas.drawCircle(cx, cy, nodeRadius, nodePaint);
            // setColor also sets the paint's alpha, so the pulse alpha must be applied after it;
            // the other labels keep their fixed translucent white.
            if (i == stateIndex) {
                textPaint.setColor(COLOR_STATE);
                textPaint.setAlpha(stateAlpha);
            } else {
                textPaint.setColor(COLOR_TEXT);
            }
            canvas.drawText(stateTexts[i], cx, textY, textPaint);
        }
    }
}
