package net.evvolor.power.core.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import net.evvolor.power.R;

/**
 * Creates the app's notification channel (O and later). Creating an existing channel again only
 * updates its name, so constructing this more than once is harmless.
 */
@RequiresApi(Build.VERSION_CODES.O)
public class NotificationChannelHelper {

    /** The channel the battery notifications are posted to. */
    public static final String CHANNEL_ID = "win.evvolor.Battery";

    public NotificationChannelHelper(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_battery), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
