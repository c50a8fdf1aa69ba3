package net.evvolor.power.manager;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import net.evvolor.power.R;

/**
 * The app's dialog: a title row with an icon, a message or a custom content view, and two buttons.
 * The negative button carries the main action; the positive one closes the dialog unless a click
 * listener is given for it.
 */
public class MessageDialog extends AppCompatDialog {

    private final View titleBar;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final FrameLayout content;
    private final Button positive;
    private final Button negative;

    public MessageDialog(Context context) {
        this(context, R.style.main_dialog_style);
    }

    public MessageDialog(Context context, int themeResId) {
        super(context, themeResId);
        super.setContentView(R.layout.dialog_message);
        titleBar = findViewById(R.id.dialog_title_bar);
        icon = findViewById(R.id.dialog_icon);
        title = findViewById(R.id.dialog_title);
        message = findViewById(R.id.dialog_message);
        content = findViewById(R.id.dialog_content);
        positive = findViewById(R.id.dialog_positive);
        negative = findViewById(R.id.dialog_negative);
        setPositiveClick(null);
        setNegativeButton(R.string.ok, null);
    }

    /** Puts the view in the body of the dialog, below the title. */
    @Override
    public void setContentView(View view) {
        content.removeAllViews();
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    /** A null title hides the title row. */
    @Override
    public void setTitle(CharSequence text) {
        title.setText(text);
        titleBar.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setTitleIconRes(int resId) {
        icon.setImageResource(resId);
        icon.setVisibility(View.VISIBLE);
    }

    public void setMessageText(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    public void setMessageRes(int resId) {
        setMessageText(getContext().getString(resId));
    }

    /** Clickable spans in the text react to taps. */
    public void setRichMessage(SpannableString text) {
        message.setText(text);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setVisibility(View.VISIBLE);
    }

    public void setMessageSize(int sizeSp) {
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        negative.setText(textId);
        negative.setOnClickListener(listener != null ? listener : v -> dismiss());
        negative.setVisibility(View.VISIBLE);
    }

    public void setNegativeVisible(boolean visible) {
        negative.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        positive.setText(textId);
        setPositiveClick(listener);
    }

    /** With a null listener the button just closes the dialog. */
    public void setPositiveClick(View.OnClickListener listener) {
        positive.setOnClickListener(listener != null ? listener : v -> dismiss());
    }
}
