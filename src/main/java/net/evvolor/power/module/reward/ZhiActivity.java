/*
 * Shows one of two QR codes with matching texts, switches between them when the toggle area is
 * tapped, and on Save either shares the captured card through QrShareHelper or opens the Alipay
 * pay code. `mode` is the only state shared by the toggle and Save branches of onClick. onCreate
 * leaves it at 0 and sets the same image that the mode-0 branch sets. onResume pulses the hint
 * view's alpha each time the activity comes to the foreground.
 */
package net.evvolor.power.module.reward;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;

public class ZhiActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView subtitleText;
    /**
     * The container drawn into the shared PNG when mode is 0; its size at tap time becomes the
     * image size.
     */
    private ViewGroup captureLayout;
    private ViewGroup toggleLayout;
    private ImageView qrImage;
    // 0: WeChat QR code is shown, 1: Alipay.
    private int mode;

    @Override
    public void onClick(View v) {
        // Save is matched by id and the toggle by reference.
        if (v.getId() == R.id.save) {
            if (mode == 0) {
                QrShareHelper.shareQrToWeChat(this, captureLayout);
            } else {
                AlipayHelper.openPayCode(this, "YOUR_ALIPAY_CODE");
            }
            // Recorded for both modes.
            MobclickAgent.onEvent(this, "reward_bg");
        } else if (v == toggleLayout) {
            // Keeps `mode` within 0..1: 0 becomes 1 and 1 becomes 0. The flip comes first, so
            // each branch shows the set that `mode` now names and Save acts on the one shown.
            mode = (mode + 1) % 2;
            if (mode == 0) {
                toggleLayout.setBackgroundResource(2131099709);
                titleText.setText(2131755058);
                subtitleText.setText(2131755057);
                qrImage.setImageResource(2131231136);
                MobclickAgent.onEvent(this, "reward_go_we");
            } else {
                toggleLayout.setBackgroundResource(2131231044);
                titleText.setText(2131755507);
                subtitleText.setText(2131755506);
                qrImage.setImageResource(2131231130);
                MobclickAgent.onEvent(this, "reward_go_al");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493039);

        titleText = findViewById(R.id.title);
        subtitleText = findViewById(R.id.subtitle);
        captureLayout = findViewById(R.id.capture);
        toggleLayout = findViewById(R.id.toggle);
        qrImage = findViewById(R.id.qr);

        toggleLayout.setOnClickListener(this);
        qrImage.setImageResource(2131231136);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Alpha goes 0, 0.66, 1, 0 over 2888 ms; REVERSE with 6 repeats plays 7 passes in
        // alternating directions, 7 × 2888 = 20216 ms in all.
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.hint), "alpha", 0F, 0.66F, 1.0F, 0.0F);
        animator.setDuration(2888);
        animator.setRepeatCount(6);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.start();
    }
}
