/*
 * Draws a square icon with a text label to its right and cross-fades between two looks as
 * iconAlpha moves from 0 to 1: the plain bitmap with grey text, and the same icon shape filled
 * with iconColor beside text in iconColor. The constructor reads the attributes and measures the
 * text once, then posts a runnable that places iconRect from the laid-out size. onDraw does
 * nothing until iconRect exists. After that, each frame draws the plain icon, builds a tinted copy
 * off-screen, draws both texts with opposite alphas and lays the tinted layer on top. iconAlpha is
 * kept in the saved instance state so the blend survives recreation.
 */
package net.evvolor.power.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import net.evvolor.power.R;

public class ChangeColorIconWithTextView extends View {
    private Bitmap icon;
    private int iconColor = 0xffffffff;

    private Rect iconRect;

    private String text;
    /**
     * 10sp converted to pixels for the current display and truncated to an int; used when the text
     * size attribute is absent.
     */
    private int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());

    private Rect textBounds = new Rect();

    private Paint textPaint;
    /**
     * Blend factor expected in 0..1; onDraw scales it to a 0..255 paint alpha.
     */
    private float iconAlpha = 0.0f;
    private Bitmap targetBitmap;
    private Paint targetPaint;
    private Canvas targetCanvas;

    public ChangeColorIconWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChangeColorIconWithTextView);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.ChangeColorIconWithTextView_cciv_icon:
                    Drawable d = a.getDrawable(attr);
                    // The icon attribute must resolve to a BitmapDrawable; any other drawable type
                    // fails this cast with a ClassCastException.
                    BitmapDrawable bd = (BitmapDrawable) d;
                    icon = bd.getBitmap();
                    break;
                case R.styleable.ChangeColorIconWithTextView_cciv_color:
                    iconColor = a.getColor(attr, 0xFFFFFF);
                    break;
                case R.styleable.ChangeColorIconWithTextView_cciv_text:
                    text = a.getString(attr);
                    break;
                case R.styleable.ChangeColorIconWithTextView_cciv_textSize:
                    textSize = (int) a.getDimension(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    break;
            }
        }
        a.recycle();
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xFF424242);
        // Requires the text attribute, since a null text fails here. These bounds are measured
        // once at the initial size and drive both the icon layout and the text baseline.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        // Posted so that it runs after layout, when getMeasuredWidth and getMeasuredHeight return
        // real sizes instead of zero.
        post(new Runnable() {
            @Override
            public void run() {
                // The icon side is the smaller of half the height and the width left after padding
                // and text. For a 200x100 view with no padding and 60px text: min(50, 140) = 50,
                // total 110, l = 45, t = 25, giving a rect of (45,25)-(95,75).
                int iconWidth = Math.min(getMeasuredHeight() / 2, getMeasuredWidth() - (getPaddingLeft() + getPaddingRight() + textBounds.width()));
                int totalWidth = iconWidth + textBounds.width();
                int l = (getMeasuredWidth() - totalWidth) / 2;
                int t = (getMeasuredHeight() - iconWidth) / 2;
                iconRect = new Rect(l, t, l + iconWidth, t + iconWidth);
            }
        });
    }

    private void drawDefaultText(Canvas canvas, int alpha) {
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xAA424242);
        // setAlpha overrides the alpha byte set by setColor, so this default text fades out
        // exactly as the changed text fades in.
        textPaint.setAlpha(255 - alpha);
        textPaint.setAntiAlias(true);
        // The bottom padding serves as the gap after the icon. A baseline of (height + textHeight)
        // / 2 roughly centres the text: 100px high with 20px text gives 60.
        canvas.drawText(text, iconRect.right + getPaddingBottom(), (getMeasuredHeight() + textBounds.height()) / 2, textPaint);
    }

    private void drawChangedText(Canvas canvas, int alpha) {
        textPaint.setColor(iconColor);
        textPaint.setAlpha(alpha);
        textPaint.setAntiAlias(true);
        canvas.drawText(text, iconRect.right + getPaddingBottom(), (getMeasuredHeight() + textBounds.height()) / 2, textPaint);
    }

    // 如果在主线程中刷新UI
    private void postRefresh() {
        // invalidate must only be called on the UI thread, so other threads go through
        // postInvalidate.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The keys must match those written in onSaveInstanceState; the superclass state is
            // unwrapped before being passed on.
            iconAlpha = bundle.getFloat("state_alpha");
            Parcelable parcelable = bundle.getParcelable("instance_state");
            super.onRestoreInstanceState(parcelable);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instance_state", super.onSaveInstanceState());
        bundle.putFloat("state_alpha", iconAlpha);
        return bundle;
    }

    private void setupTargetBitmap(int alpha) {
        // A fresh full-size ARGB bitmap is allocated on every draw, so its cost grows with the
        // view's size.
        targetBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        targetCanvas = new Canvas(targetBitmap);
        targetPaint = new Paint();
        targetPaint.setColor(iconColor);
        targetPaint.setAntiAlias(true);
        targetPaint.setDither(true);
        targetPaint.setAlpha(alpha);
        // First a solid rect of iconColor at the blend alpha is painted over the icon area.
        targetCanvas.drawRect(iconRect, targetPaint);

        // With DST_IN, the rect is kept only where the icon has opaque pixels and is scaled by the
        // icon's alpha. The result is the icon silhouette in iconColor.
        targetPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        targetPaint.setAlpha(255);
        targetCanvas.drawBitmap(icon, null, iconRect, targetPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Math.ceil rounds up, so 0.5 gives 127.5 and then 128, and any value above 0 yields at
        // least 1.
        int alpha = (int) Math.ceil(iconAlpha * 255);

        // Until the posted layout runnable has run, nothing is drawn.
        if (iconRect == null) {
            return;
        }

        canvas.drawBitmap(icon, null, iconRect, null);
        setupTargetBitmap(alpha);
        drawDefaultText(canvas, alpha);
        drawChangedText(canvas, alpha);
        // The tinted layer is drawn last, over the plain icon, so its alpha controls how much
        // colour shows.
        canvas.drawBitmap(targetBitmap, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public void setIconAlpha(float alpha){
        this.iconAlpha = alpha;
        postRefresh();
    }

    public void setIconColor(int color) {
        // No redraw is requested here; the new colour appears on the next draw.
        iconColor = color;
    }

    public void setIcon(Bitmap bitmap) {
        icon = bitmap;
        // The redraw is only requested once iconRect exists; before that, onDraw would return
        // without drawing anyway.
        if (iconRect != null) {
            postRefresh();
        }
    }

    public void setIcon(int resId) {
        icon = BitmapFactory.decodeResource(getResources(), resId);
        if (iconRect != null) {
            postRefresh();
        }
    }

}
