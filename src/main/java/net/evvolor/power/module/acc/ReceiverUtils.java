package net.evvolor.power.module.acc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

/**
 * Thin wrappers over Context broadcast calls.
 */
public class ReceiverUtils {

    public static Intent registerReceiver(@NonNull Context context,
                                          @NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        return context.registerReceiver(receiver, filter);
    }

    public static void sendPackageBroadcast(@NonNull Context context,
                                            @NonNull Intent intent) {
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

}
