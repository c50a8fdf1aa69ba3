/*
 * Broadcast receiver that only logs each broadcast it receives under a tag built from its class;
 * it reads nothing from the intent and posts no events.
 */
package net.evvolor.power.module.hub.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.evvolor.power.core.remote.util.LogUtil;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtil.tagFor(NotificationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info(TAG, "onReceive called!");
    }
}
