/*
 * Adds dividers between RecyclerView items. Every item is given dividerHeight of extra space below
 * it in a VERTICAL list, or to its right in a HORIZONTAL one, and one divider is drawn in that space
 * for each visible child. The drawable comes from the theme's listDivider or from a given resource,
 * in which case its intrinsic height sets dividerHeight. onDraw chooses the geometry by the list's
 * orientation: VERTICAL draws a line under each child, inset 16dp on both sides, while HORIZONTAL
 * draws a strip to the right of each child spanning the list's padded height.
 */
package net.evvolor.power.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.evvolor.power.util.DensityUtil;

public class DividerItemDecoration extends RecyclerView.ItemDecoration{

    /**
     * The theme attribute whose drawable becomes the default divider.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private Drawable divider;
    // 分割线高度，默认为2px
    private int dividerHeight = 2;
    // 方向
    private int orientation;

    // 分割线画笔
    private Paint dividerPaint;

    public DividerItemDecoration(Context context, int orientation) {
        // Only the two LinearLayoutManager constants are accepted; any other value throws
        // immediately.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;

        final TypedArray ta = context.obtainStyledAttributes(ATTRS);
        divider = ta.getDrawable(0);
        ta.recycle();
    }

    /**
     * 自定义分割线
     */
    public DividerItemDecoration(Context context, int orientation, int drawableId) {
        this(context,orientation);
        divider = ContextCompat.getDrawable(context,drawableId);
        // Replaces the 2px default with the drawable's own intrinsic height.
        dividerHeight = divider.getIntrinsicHeight();
    }

    //获取分割线尺寸
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The offset is at the bottom in a VERTICAL list and at the right in a HORIZONTAL one, and
        // its size is dividerHeight.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerHeight);
        } else {
            outRect.set(0, 0, dividerHeight, 0);
        }
    }

    //绘制分割线
    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    /**
     * 绘制横向 item 分割线
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        // The line is inset 16dp from each side, in addition to the list's padding.
        final int left = parent.getPaddingLeft()+(int) DensityUtil.dpToPx(parent.getContext(),16);
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight()-(int) DensityUtil.dpToPx(parent.getContext(),16);
        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts just below the child's margin box, which is the space reserved by
            // getItemOffsets.
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + dividerHeight;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    // 绘制纵向 item 分割线
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip begins at the child's right margin edge and is dividerHeight wide.
            final int left = child.getRight() + layoutParams.rightMargin;
            final int right = left + dividerHeight;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
}
