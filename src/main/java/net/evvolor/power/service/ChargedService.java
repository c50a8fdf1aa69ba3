/*
 * Keeps a foreground notification that shows the battery level, temperature and voltage, with a
 * status bar icon for the level and, while charging, a charging time estimate. onCreate subscribes
 * to UiFreshReceiver, whose battery reports arrive in onEnergyChange. Each report rebuilds the
 * notification or removes it, depending on the status bar preference. onStartCommand replays the
 * last cached report, or on Android O and later posts a placeholder under the same id 8. It also
 * asks the system to restart the service if it is killed. onDestroy detaches from the receiver.
 */
package net.evvolor.power.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import net.evvolor.power.R;

import net.evvolor.power.activity.ChargeBoosterActivity;
import net.evvolor.power.broadcast.UiFreshReceiver;
import net.evvolor.power.core.notification.NotificationChannelHelper;
import net.evvolor.power.model.BatteryInfo;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.PowerPrefs;

public class ChargedService extends Service implements UiFreshReceiver.EnergyChangeListener {

    /**
     * Used only as a non-null check before leaving the foreground state; it is set in onCreate.
     */
    private NotificationManager notificationManager = null;
    /**
     * Latest battery report, kept so onStartCommand can rebuild the notification. It is null until
     * the first report and again after a null one.
     */
    private BatteryInfo lastBatteryInfo;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering and subscribing here means battery changes arrive in onEnergyChange until
        // onDestroy detaches this service.
        UiFreshReceiver.registerChargeReceiver(this);
        UiFreshReceiver.addEnergyChangeListener(this);
        // The helper is built only on Android O and later, where notifications need a channel; the
        // instance is not kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationChannelHelper(this);
        }
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching runs after super.onDestroy, and any exception from it is swallowed so it
        // cannot escape teardown.
        try {
            UiFreshReceiver.removeEnergyChangeListener(this);
            UiFreshReceiver.unregisterChargeReceiver(this);
        } catch (Exception e) {
        }
    }

    // Status bar icons indexed by battery level 0..100
    private static final int[] DEFAULT_ICONS = new int[]{2131231196, 2131231197, 2131231209, 2131231220, 2131231231,
            2131231242, 2131231253, 2131231264, 2131231275, 2131231286, 2131231198, 2131231200, 2131231201, 2131231202,
            2131231203, 2131231204, 2131231205, 2131231206, 2131231207, 2131231208, 2131231210, 2131231211, 2131231212,
            2131231213, 2131231214, 2131231215, 2131231216, 2131231217, 2131231218, 2131231219, 2131231221, 2131231222,
            2131231223, 2131231224, 2131231225, 2131231226, 2131231227, 2131231228, 2131231229, 2131231230, 2131231232,
            2131231233, 2131231234, 2131231235, 2131231236, 2131231237, 2131231238, 2131231239, 2131231240, 2131231241,
            2131231243, 2131231244, 2131231245, 2131231246, 2131231247, 2131231248, 2131231249, 2131231250, 2131231251,
            2131231252, 2131231254, 2131231255, 2131231256, 2131231257, 2131231258, 2131231259, 2131231260, 2131231261,
            2131231262, 2131231263, 2131231265, 2131231266, 2131231267, 2131231268, 2131231269, 2131231270, 2131231271,
            2131231272, 2131231273, 2131231274, 2131231276, 2131231277, 2131231278, 2131231279, 2131231280, 2131231281,
            2131231282, 2131231283, 2131231284, 2131231285, 2131231287, 2131231288, 2131231289, 2131231290, 2131231291,
            2131231292, 2131231293, 2131231294, 2131231295, 2131231296, 2131231199};
    /**
     * Like the default table, this has 101 entries, one for each level from 0 to 100; it is used
     * when the status style is 1.
     */
    private static final int[] STYLE_1_ICONS = new int[]{2131230726, 2131230727, 2131230739, 2131230750, 2131230761,
            2131230772, 2131230783, 2131230794, 2131230805, 2131230816, 2131230728, 2131230730, 2131230731, 2131230732,
            2131230733, 2131230734, 2131230735, 2131230736, 2131230737, 2131230738, 2131230740, 2131230741, 2131230742,
            2131230743, 2131230744, 2131230745, 2131230746, 2131230747, 2131230748, 2131230749, 2131230751, 2131230752,
            2131230753, 2131230754, 2131230755, 2131230756, 2131230757, 2131230758, 2131230759, 2131230760, 2131230762,
            2131230763, 2131230764, 2131230765, 2131230766, 2131230767, 2131230768, 2131230769, 2131230770, 2131230771,
            2131230773, 2131230774, 2131230775, 2131230776, 2131230777, 2131230778, 2131230779, 2131230780, 2131230781,
            2131230782, 2131230784, 2131230785, 2131230786, 2131230787, 2131230788, 2131230789, 2131230790, 2131230791,
            2131230792, 2131230793, 2131230795, 2131230796, 2131230797, 2131230798, 2131230799, 2131230800, 2131230801,
            2131230802, 2131230803, 2131230804, 2131230806, 2131230807, 2131230808, 2131230809, 2131230810, 2131230811,
            2131230812, 2131230813, 2131230814, 2131230815, 2131230817, 2131230818, 2131230819, 2131230820, 2131230821,
            2131230822, 2131230823, 2131230824, 2131230825, 2131230826, 2131230729};
    /**
     * Has 101 entries for levels 0 to 100; it is used when the status style is 2.
     */
    private static final int[] STYLE_2_ICONS = new int[]{2131230919, 2131230920, 2131230932, 2131230943, 2131230954,
            2131230965, 2131230976, 2131230987, 2131230998, 2131231009, 2131230921, 2131230923, 2131230924, 2131230925,
            2131230926, 2131230927, 2131230928, 2131230929, 2131230930, 2131230931, 2131230933, 2131230934, 2131230935,
            2131230936, 2131230937, 2131230938, 2131230939, 2131230940, 2131230941, 2131230942, 2131230944, 2131230945,
            2131230946, 2131230947, 2131230948, 2131230949, 2131230950, 2131230951, 2131230952, 2131230953, 2131230955,
            2131230956, 2131230957, 2131230958, 2131230959, 2131230960, 2131230961, 2131230962, 2131230963, 2131230964,
            2131230966, 2131230967, 2131230968, 2131230969, 2131230970, 2131230971, 2131230972, 2131230973, 2131230974,
            2131230975, 2131230977, 2131230978, 2131230979, 2131230980, 2131230981, 2131230982, 2131230983, 2131230984,
            2131230985, 2131230986, 2131230988, 2131230989, 2131230990, 2131230991, 2131230992, 2131230993, 2131230994,
            2131230995, 2131230996, 2131230997, 2131230999, 2131231000, 2131231001, 2131231002, 2131231003, 2131231004,
            2131231005, 2131231006, 2131231007, 2131231008, 2131231010, 2131231011, 2131231012, 2131231013, 2131231014,
            2131231015, 2131231016, 2131231017, 2131231018, 2131231019, 2131230922};

    @SuppressLint("WrongConstant")
    private void cancelNotification() {
        ChangeLogger.logDebug("ChargedService", "cancelNotification" + notificationManager);
        if(notificationManager!=null) {
            // Leaves the foreground state and removes the notification posted with id 8.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
    }

    private Notification buildNotification(Context context, final BatteryInfo info) {
        // Uses the same channel id as the placeholder notification in onStartCommand.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "win.evvolor.Battery");
        int style = PowerPrefs.getStatusStyle(context);
        // Capping the level at 100 keeps the index inside the 101-entry tables; for example, level
        // 57 with style 2 picks STYLE_2_ICONS[57].
        int ratio = Math.min(info.level, 100);
        ChangeLogger.logWarn("ChargeHelper_debug", "style:" + style);
        int iconRes;
        switch (style) {
            case 1:
                iconRes = STYLE_1_ICONS[ratio];
                break;
            case 2:
                iconRes = STYLE_2_ICONS[ratio];
                break;
            case 0:
            // Style 0 and any unrecognized style value fall back to the default table.
            default:
                iconRes = DEFAULT_ICONS[ratio];
                break;
        }

        // These settings make the notification ongoing, public and silent, with no sound and an
        // empty vibration pattern.
        builder.setPriority(Integer.MAX_VALUE);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setColor(getResources().getColor(R.color.colorAccent));
        builder.setColorized(true);
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setSound(null);
        builder.setVibrate(new long[0]);
        builder.setDefaults(72);
        if (style == 1) {
            // Only style 1 also shows the level icon as a large bitmap, decoded from the same
            // resource as the small icon.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), iconRes);
            builder.setLargeIcon(bm);
        }
        // 顶部状态栏小图标
        builder.setSmallIcon(iconRes);
        // 点击事件
        Intent intent = new Intent(context, ChargeBoosterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The app name string id also serves as the request code. Above Android P the pending
        // intent is immutable; otherwise an existing one has its extras updated.
        builder.setContentIntent(PendingIntent.getActivity(context, R.string.app_name, intent, Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentTitle(context.getString(R.string.app_name));
        // Builds a line made of the status label, then the level with a percent sign, then the
        // temperature and voltage in parentheses. It is shown as the content text or as the
        // expanded text.
        String sub = context.getString(R.string.status_battery) + info.level + "% (" + info.temperature + " , " + info.voltage + ")";

        // This replaces the accent color set earlier, so blue-grey is the color the notification
        // gets.
        builder.setColor(getResources().getColor(R.color.material_blue_grey_800));

        if (BatteryManager.BATTERY_STATUS_CHARGING == info.status) {
            // 剩下的充电时间
            int batteryEstimate = CommonUtils.computeBatteryEstimate(info.plugged, info.level, context);
            String estimate;
            NotificationCompat.BigTextStyle sty = new NotificationCompat.BigTextStyle();
            if (batteryEstimate > 0) {
                estimate = getResources().getString(R.string.battery_charge_estimate_power_off_text, CommonUtils.formatDuration(context, batteryEstimate));
            } else {
                estimate = getResources().getString(R.string.battery_charging_wait_one_moment);
            }
            // When expanded, the notification shows the battery line; collapsed, and in the
            // summary, it shows the estimate.
            sty.bigText(sub);
            builder.setContentText(estimate);
            sty.setBigContentTitle(getString(R.string.download_info_label));
            sty.setSummaryText(estimate);
            builder.setStyle(sty);
        } else {
            // When not charging, the battery line is the only content text.
            builder.setContentText(sub);
        }
        Notification notification = builder.build();
        // Before O the foreground service flag is set by hand; from O on, the ongoing flag is
        // added instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        } else {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }

        return notification;
    }

    private void showNotification(BatteryInfo info) {
        // Every startForeground call here uses id 8, so each call replaces the current
        // notification rather than adding another.
        startForeground(8, buildNotification(this, info));
    }

    @Override
    public void onEnergyChange(BatteryInfo info) {
        // The preference is read on each report, so a change to it takes effect at the next
        // battery update.
        boolean statusBarOn = PowerPrefs.isStatusBar(this);
        // The report is stored before the check, so a null report also clears the cached info.
        this.lastBatteryInfo = info;
        if (info != null && statusBarOn) {
            showNotification(info);
        } else {
            // A null report or a disabled status bar removes the notification.
            cancelNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ChangeLogger.logDebug("ChargeHelper_debug", "onStartCommand flag: " + flags + ", redelivery: " + ((flags & START_FLAG_REDELIVERY) != 0));
        boolean statusBarOn = PowerPrefs.isStatusBar(this);
        // Reuses the last report, because a start command carries no battery data.
        if (lastBatteryInfo != null && statusBarOn) {
            showNotification(lastBatteryInfo);
        } else {
            // From O on, a generic placeholder keeps the service in the foreground, even when the
            // preference is off or no report has arrived yet.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                startForeground(8,
                        new Notification.Builder(this, "win.evvolor.Battery")
                                .setAutoCancel(false)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText("运行中...")
                                .setWhen(System.currentTimeMillis())
                                .setSmallIcon(2131231104)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131231065))
                                .build());
            }else {
                // Before O, no notification is shown and the service leaves the foreground state.
                cancelNotification();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The cached
        // report is then gone, so the placeholder path runs until the next report arrives.
        return Service.START_STICKY;
    }
}
