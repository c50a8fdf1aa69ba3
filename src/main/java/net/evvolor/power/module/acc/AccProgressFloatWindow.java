/*
 * Full-screen overlay that shows force-stop progress: the current app's icon and label, a
 * finished/total counter, and running totals of extend time and size. Each end event updates the
 * totals and then asks killManager for the next package through postForceStop, so the run advances
 * one app per end event. The back key, or the finish path after 1500 ms, removes the overlay and
 * ends the AppAccUtils run.
 */
package net.evvolor.power.module.acc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.util.SystemInfoUtils;

public class AccProgressFloatWindow extends AbstractProgressWindow implements View.OnKeyListener {
    private WindowManager windowManager;
    private View floatView;
    private TextView progressText;
    private TextView appLabelText;
    private ImageView appIcon;
    private TextView sizeText;
    private TextView countText;
    /**
     * Start values come from the constructor and grow per stopped app. sizeTotal is multiplied by
     * 1024 before formatting; for example 6 is passed as 6144.
     */
    private int extendTimeTotal = 3;
    private int sizeTotal = 6;
    private TextView extraText;

    public AccProgressFloatWindow(Context context, int extendTimeTotal, int sizeTotal) {
        super(context);
        this.extendTimeTotal = extendTimeTotal;
        this.sizeTotal = sizeTotal;
    }

    private void requestNextKill() {
        if(killManager != null) {
            killManager.postForceStop();
        }
    }

    private void bindViews() {
        appIcon = floatView.findViewById(R.id.app_icon);
        progressText = floatView.findViewById(R.id.rate_text);
        appLabelText = floatView.findViewById(R.id.app_label);
        sizeText = floatView.findViewById(R.id.chared_num);
        countText = floatView.findViewById(R.id.launched_num);
        extraText = floatView.findViewById(R.id.already_launched_tv);

        // The number part and the unit part are joined with no space.
        String[] sizeSpans = SystemInfoUtils.formatSizeParts(sizeTotal * 1024, true);
        sizeText.setText(sizeSpans[0] + sizeSpans[1]);
        countText.setText(String.valueOf(extendTimeTotal));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void addFloatView() {

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.format = PixelFormat.RGBA_8888;
        // Focusable, so that the back key reaches onKey.
        params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON

        ;

        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;



        floatView = LayoutInflater.from(context).inflate(R.layout.float_progress_window, null);
        floatView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        int apiLevel = Build.VERSION.SDK_INT;

        // Android 4.2 or greater
        if (apiLevel > Build.VERSION_CODES.JELLY_BEAN) {
            floatView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            // Android 5.1 or greater
            if (apiLevel > Build.VERSION_CODES.LOLLIPOP) {
                // Adding the flag works like a bitwise OR only because this bit is not among the
                // flags set above.
                params.flags += WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            }
        }

        // A failed addView is only printed. The key listener and focus below are still applied to
        // the unattached view.
        try {
            windowManager.addView(floatView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        floatView.setOnKeyListener(this);
        // The view must hold focus for onKey to receive the back key.
        floatView.setFocusableInTouchMode(true);
        floatView.requestFocus();
    }

    private void onKillFinished() {
        requestNextKill();
        return;
    }


    @Override
    protected void handleAppStopEnd(ProcessItem info) {
        Log.d("ChargeAcc", "AccProgressFloatWindow doAppkillFinishAnimation enter");
        finishedCount++;
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(finishedCount + " /" + totalCount);
        extendTimeTotal += ExtendTimeUtils.getExtendTime(context, info.packageName);
        sizeTotal = sizeTotal + info.memory;
        if(extendTimeTotal <= 0) {
            extendTimeTotal = 0;
        }

        if(sizeTotal <= 0) {
            sizeTotal = 0;
        }
        String[] sizeSpans = SystemInfoUtils.formatSizeParts(sizeTotal * 1024, true);
        sizeText.setText(sizeSpans[0] + sizeSpans[1]);
        countText.setText(String.valueOf(extendTimeTotal));
        onKillFinished();
        }

    @Override
    protected void handleAppStopBegin(ProcessItem info) {
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(finishedCount + "/" + totalCount);
        appIcon.setImageDrawable(info.icon);
        appLabelText.setText(info.label);
    }

    @Override
    protected void handleAppFail(ProcessItem item) {
        progressText.setVisibility(View.VISIBLE);
        finishedCount++;
        progressText.setText("failed/ " + totalCount);
    }


    @Override
    protected void showProgressView() {
        if(windowManager != null) {
            return;
        }

        if(!AccessibilityServiceImpl.isServiceRunning()) {
            if(callback != null) {
                callback.onAccFinish(false);
            }
            return;
        }

        addFloatView();
        bindViews();
    }

    @Override
    public void doStopFloatView() {
        Log.d("ChargeAcc", "AccProgressFloatWindow  stopFloatView enter");
        if (windowManager != null) {
            try {
                windowManager.removeView(floatView);
            } catch (Exception e) {
            }
        }
        if(killManager != null) {
            killManager.finishForceStop();
            killManager = null;
        }
        floatView = null;
        windowManager = null;
    }

    @Override
    protected void handleAppAccFinish(boolean finish) {
        Log.d("ChargeAcc", "AccProgressFloatWindow  doAppAccFinish enter");
        if(callback != null) {
            callback.onAccFinish(finish);
        }
        callback = null;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopFloatView();
            }
        }, 1500);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            stopFloatView();
        }
        return false;
    }

}
