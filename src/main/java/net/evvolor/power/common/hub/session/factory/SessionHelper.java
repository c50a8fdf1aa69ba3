package net.evvolor.power.common.hub.session.factory;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import net.evvolor.power.store.cache.model.Session;

public class SessionHelper {

    /**
     * A new session for a power broadcast: its action as the tag, the time, and the battery level
     * in percent (0 when no battery state is at hand).
     */
    public static Session createSession(Context context, Intent intent) {
        Session session = new Session();
        session.tag = intent.getAction();
        session.createdAt = System.currentTimeMillis();
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null)
            session.level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return session;
    }
}
