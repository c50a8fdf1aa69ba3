package net.evvolor.power.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import net.evvolor.power.R;
import net.evvolor.power.util.DensityUtil;

/**
 * One row of the settings screen: an icon, a title with a summary under it and, on a switch row
 * (prefSwitch), a switch at the end. A tap on a switch row flips its switch and then runs the row's
 * click listener; each change of the switch, by a tap or by setChecked, reaches the
 * OnPrefChangeListener with the new state as a Boolean.
 */
public class PrefView extends LinearLayout {

    /** Told of every change of a switch row's state. */
    public interface OnPrefChangeListener {
        void onChange(PrefView view, Object obj);
    }

    private final TextView summaryView;
    private final SwitchCompat switchView;
    private OnPrefChangeListener prefChangeListener;

    public PrefView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        int pad = (int) DensityUtil.dpToPx(context, 16);
        setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
        setMinimumHeight((int) DensityUtil.dpToPx(context, 56));
        TypedValue ripple = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
            setBackgroundResource(ripple.resourceId);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PrefView);
        Drawable icon = a.getDrawable(R.styleable.PrefView_prefIcon);
        CharSequence title = a.getText(R.styleable.PrefView_prefTitle);
        CharSequence summary = a.getText(R.styleable.PrefView_prefSummary);
        boolean hasSwitch = a.getBoolean(R.styleable.PrefView_prefSwitch, false);
        a.recycle();

        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            int iconSize = (int) DensityUtil.dpToPx(context, 24);
            LayoutParams lp = new LayoutParams(iconSize, iconSize);
            lp.rightMargin = pad;
            addView(iconView, lp);
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(0xFF212121);
        texts.addView(titleView);
        summaryView = new TextView(context);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        summaryView.setTextColor(0xFF757575);
        texts.addView(summaryView);
        setSummary(summary);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (hasSwitch) {
            switchView = new SwitchCompat(context);
            // The row takes the taps, so the switch and the row never disagree.
            switchView.setClickable(false);
            switchView.setFocusable(false);
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (prefChangeListener != null) {
                        prefChangeListener.onChange(PrefView.this, isChecked);
                    }
                }
            });
            addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else {
            switchView = null;
        }
    }

    @Override
    public boolean performClick() {
        if (switchView != null) {
            switchView.toggle();
        }
        return super.performClick();
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    /** The state of a switch row. */
    public Object getValue() {
        return switchView.isChecked();
    }

    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(summary == null || summary.length() == 0 ? GONE : VISIBLE);
    }

    public void setOnPrefenceChangeListener(OnPrefChangeListener listener) {
        prefChangeListener = listener;
    }
}
