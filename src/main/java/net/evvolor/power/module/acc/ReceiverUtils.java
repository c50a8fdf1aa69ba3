package net.evvolor.power.module.acc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * Thin wrappers over Context broadcast calls.
 */
public class ReceiverUtils {

    public static Intent registerReceiver(@NonNull Context context,
                                          @NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        return context.registerReceiver(receiver, filter);
    }

    /**
     * For broadcasts sent inside this app: on Android 13 and later the receiver is registered as
     * not exported, so only this app's own broadcasts reach it.
     */
    public static void registerPackageReceiver(@NonNull Context context,
                                               @NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(context, receiver, filter);
        }
    }

    public static void sendPackageBroadcast(@NonNull Context context,
                                            @NonNull Intent intent) {
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

}
