/*
 * Runs the same force-stop sequence with no UI. Each end event at once asks killManager for the
 * next package, begin and fail events are ignored, and finishing only notifies the callback.
 */
package net.evvolor.power.module.acc;

import android.content.Context;
import android.util.Log;

public class AccProgressNoWindow extends AbstractProgressWindow {
    public AccProgressNoWindow(Context context) {
        super(context);
    }

    @Override
    protected void handleAppStopEnd(ProcessItem info) {
        Log.d("ChargeAcc", "AccProgressNoWindow doAppkillFinishAnimation enter");
        if(killManager != null) {
            killManager.postForceStop();
        }
    }

    @Override
    protected void handleAppStopBegin(ProcessItem info) {
    }

    @Override
    protected void handleAppFail(ProcessItem item) {
    }

    @Override
    protected void showProgressView() {
        if(!AccessibilityServiceImpl.isServiceRunning()) {
            if(callback != null) {
                callback.onAccFinish(false);
            }
        }
    }

    @Override
    public void doStopFloatView() {
        if (killManager != null && (AppAccUtils.isRunning())) {
            killManager.finishForceStop();
            killManager = null;
        }
        Log.d("ChargeAcc", "AccProgressNoWindow  stopFloatView enter");


    }

    @Override
    protected void handleAppAccFinish(boolean finish) {
        Log.d("ChargeAcc", "AccProgressNoWindow  doAppAccFinish enter");
        if(callback != null) {
            callback.onAccFinish(finish);
        }
        callback = null;
    }
}
