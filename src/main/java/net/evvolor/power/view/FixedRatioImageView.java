/*
 * An ImageView whose measured size follows a ratioWidth:ratioHeight proportion taken from
 * attributes. When exactly one dimension is EXACTLY, the other is derived from it. A ratio of zero
 * on either side, or any other combination of measure modes, keeps the size measured by the
 * superclass.
 */
package net.evvolor.power.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import net.evvolor.power.R;

// 高宽固定比例的View
public class FixedRatioImageView extends AppCompatImageView {
    private int ratioWidth;
    private int ratioHeight;

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context,attrs);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context,attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        ratioWidth = a.getInteger(R.styleable.FixedRatioImageView_fri_ratioWidth,0);
        ratioHeight = a.getInteger(R.styleable.FixedRatioImageView_fri_ratioHeight,0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures with both specs, and that result stands whenever neither branch
        // below applies.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) return;

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        // 通知view的父视图我们的尺寸
        int resizeWidth;
        int resizeHeight;

        // 如果宽度已知&&高度未知
        if (modeWidth == MeasureSpec.EXACTLY && modeHeight != MeasureSpec.EXACTLY) {
            resizeWidth = sizeWidth;
            // A fixed width of 300 with a 4:3 ratio gives a height of 300 * 3 / 4 = 225.
            resizeHeight = (resizeWidth * ratioHeight) / ratioWidth;
            setMeasuredDimension(resizeWidth, resizeHeight);
        }
        // 高度已知&&宽度未知
        else if (modeHeight == MeasureSpec.EXACTLY && modeWidth != MeasureSpec.EXACTLY) {
            resizeHeight = sizeHeight;
            // A fixed height of 200 with a 16:9 ratio gives a width of 3200 / 9 = 355, truncated.
            resizeWidth = (resizeHeight * ratioWidth) / ratioHeight;
            setMeasuredDimension(resizeWidth, resizeHeight);
        }
    }
}
