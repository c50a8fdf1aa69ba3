package net.evvolor.power.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import net.evvolor.power.core.notification.NotificationChannelHelper;

/**
 * Posts and cancels the app's one-off notifications (the low-battery reminder, id 6).
 */
public class NotificationHelper {

    private static final int NOTIFICATION_ID = 6;

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationChannelHelper(context);
        }
    }

    /**
     * Posts the notification under id 6; a tap starts the given intent.
     *
     * @param title   content title
     * @param ticker  ticker text
     * @param action  content text, what a tap does
     * @param flags   PendingIntent flags
     */
    public void showNotification(Intent intent, int iconRes, String title, String ticker, String action, int flags) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From S on a PendingIntent must say whether it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                flags | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelHelper.CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(action)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Cancels every notification of the app when all is true, otherwise only the one with this id.
     */
    public void cancelNotification(Boolean all, int id) {
        if (all) {
            manager.cancelAll();
        } else {
            manager.cancel(id);
        }
    }
}
