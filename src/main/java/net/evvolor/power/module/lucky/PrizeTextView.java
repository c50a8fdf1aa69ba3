/*
 * Single-line text view that cycles through a fixed loop of winner messages. One second after
 * inflation it starts the cycle: the in-animation slides the text up from below, setting the next
 * message as it starts. Its end waits 1688 ms, then the out-animation slides the text up out of
 * view, and its end starts the in-animation again. messages works as a ring, each read moving the
 * head to the tail. detached stops the loop at the next pause, and startScrolling clears it and
 * restarts.
 */
package net.evvolor.power.module.lucky;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Deque;
import java.util.LinkedList;

public class PrizeTextView extends AppCompatTextView {

	/**
	 * Checked only in the delayed runnable, so an animation already running finishes and the loop
	 * stops before the next slide-out.
	 */
	private boolean detached;

	private Deque<String> messages = new LinkedList<String>();

	private ObjectAnimator inAnim;

	private ObjectAnimator outAnim;

	/**
	 * Attached to the in-animation: it sets the text as the slide-in begins and schedules the
	 * slide-out after the pause.
	 */
	private AnimatorListenerAdapter cycleListener =
			new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					// 1688 ms is how long each message stays in place before it leaves.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (detached) {
								return;
							}
							getOutAnim().start();
						}
					}, 1688);
				}

				@Override
				public void onAnimationStart(Animator animation) {
					setText(getNextString());
				}
			};

	public PrizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupMessages();
	}

	public PrizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupMessages();
	}

	private ObjectAnimator getInAnim(AnimatorListenerAdapter listener) {
		// Built once, so the travel distance is fixed by the height at the first call; with a
		// height of 40 the text starts 104 px below and ends at 0. Later calls ignore the listener
		// argument, because it is added only at creation.
		if (inAnim == null) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY",
					getHeight() + 64, 0);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			inAnim = anim;
			inAnim.addListener(listener);
		}
		return inAnim;
	}

	private void setupMessages() {
		// Forces one line, so each message scrolls as a single row.
		setSingleLine();
		messages.add("用户186****8512已中单反一台");
		messages.add("用户132****6422已中手机一部");
		messages.add("网络用户'明天不回来'已中平板一台");
		messages.add("用户137****9812获取一次现在活动");
		messages.add("网络用户'Sunny Q'已中手机一台");
		messages.add("用户177****9832已中单反一台");
		messages.add("用户131****8532已中单反一台");
		messages.add("用户132****9832已中单反一台");
		messages.add("用户181****6689已中手机一部");
		messages.add("网络用户'Smile\ud83d\ude02'已中平板一台");
		messages.add("网络用户'吃康的小明'已中平板一台");
		messages.add("用户151****7612获取一次现在活动");
		messages.add("网络用户'我是女王'已中手机一台");
		messages.add("用户177****9133已中单反一台");
		messages.add("用户150****2612获取一次现在活动");
		messages.add("用户182****8562已中单反一台");
		messages.add("用户132****6152已中手机一部");
		messages.add("网络用户'求佛'已中平板一台");
		messages.add("用户136****9812获取一次现在活动");
		messages.add("网络用户'小白是男神'已中手机一台");
		messages.add("用户174****3232已中单反一台");
		messages.add("用户131****3478已中单反一台");
		messages.add("用户132****1202已中单反一台");
		messages.add("用户186****6686已中手机一部");
		messages.add("用户151****7342获取一次现在活动");
		messages.add("网络用户'阿里\ud83d\ude4f'已中手机一台");
		messages.add("用户174****9143已中单反一台");
		messages.add("用户159****2612获取一次现在活动");
		messages.add("用户182****8516已中单反一台");
		messages.add("用户132****6522已中手机一部");
		messages.add("网络用户'爱你\u2764\ufe0f'已中平板一台");
		messages.add("用户137****9842获取一次现在活动");
		messages.add("网络用户'star\ud83d\udc4b'已中手机一台");
		messages.add("用户177****9832已中单反一台");
		messages.add("用户151****8632已中单反一台");
		messages.add("用户132****9822已中单反一台");
		messages.add("用户181****6469已中手机一部");
		messages.add("网络用户'嫉妒你爸'已中平板一台");
		messages.add("网络用户'\ud83e\udddc\u200d\u2640\ufe0f'已中平板一台");
		messages.add("用户151****7612获取一次现在活动");
		messages.add("网络用户'蓝天是我家'已中手机一台");
		messages.add("用户177****9183已中单反一台");
		messages.add("用户150****2611获取一次现在活动");
		messages.add("用户132****8552已中单反一台");
		messages.add("用户132****6158已中手机一部");
		messages.add("网络用户'大小姐'已中平板一台");
		messages.add("用户136****9815获取一次现在活动");
		messages.add("网络用户'动动\ud83c\udfca\u200d\u2640\ufe0f'已中手机一台");
		messages.add("用户174****3238已中单反一台");
		messages.add("用户151****8622已中单反一台");
		messages.add("用户132****9132已中单反一台");
		messages.add("用户181****6579已中手机一部");
		messages.add("网络用户'仙人跳'已中平板一台");
		messages.add("网络用户'不是我的错\ufe0f'已中平板一台");
		messages.add("用户131****3178已中单反一台");
		messages.add("用户132****1252已中单反一台");
		messages.add("用户186****5126已中手机一部");
		messages.add("用户151****7462获取一次现在活动");
		messages.add("网络用户'小彩旗'已中手机一台");
		messages.add("用户174****9123已中单反一台");
		messages.add("用户159****2652获取一次现在活动");
	}

	private String getNextString() {
		// The head message is moved to the tail, so the list repeats in its original order without
		// ever emptying.
		String msg = messages.pollFirst();
		messages.offerLast(msg);
		return msg;
	}

	private ObjectAnimator getOutAnim() {
		if (outAnim == null) {
			// Slides from 0 to minus (height plus 64), so a 40 px view leaves 104 px upward; it is
			// built once, like the in-animation.
			ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY",
					0, -getHeight() - 64);
			anim.setInterpolator(new AccelerateInterpolator());
			outAnim = anim;
			outAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Closes the loop: each slide-out immediately starts the next slide-in.
					getInAnim(cycleListener).start();
				}
			});
		}
		return outAnim;
	}

	public void startScrolling() {
		// Clears the flag, so a view stopped by detaching can be restarted.
		detached = false;
		getInAnim(cycleListener).start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The running cycle stops at its next delayed check.
		detached = true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The one-second delay gives layout a chance to set a height before getInAnim reads it; at
		// height 0 the slide distance would be only 64 px.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				startScrolling();
			}
		}, 1000);
	}
}
