/*
 * Turns Bluetooth state and network connectivity broadcasts into ConnectionStateEvent posts on the
 * default EventBus and, when a network is available, starts remote cleanup and sync work.
 * Bluetooth reports true only for STATE_ON; any other state, including the -1 used when the extra
 * is absent, reports false. On connectivity the active network decides whether wifi or mobile is
 * reported, and losing the network posts false for both. The pending sync flag and retry counter
 * are static fields shared with PendingSyncTask.
 */
package net.evvolor.power.module.hub.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

import net.evvolor.power.common.hub.events.ConnectionStateEvent;
import net.evvolor.power.common.hub.sync.PendingSyncTask;
import net.evvolor.power.core.remote.task.CleanupTask;
import net.evvolor.power.core.remote.task.MessageSyncTask;
import net.evvolor.power.core.remote.util.PrefsUtil;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction == null) return;

        if (intentAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_ON)
                EventBus.getDefault().post(new ConnectionStateEvent("bluetooth", true));
            else
                EventBus.getDefault().post(new ConnectionStateEvent("bluetooth", false));

        } else if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) return;

            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            // A network that is still connecting counts as connected here.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            if (isConnected) {
                // A fresh connection restarts the shared retry count of PendingSyncTask at zero.
                PendingSyncTask.retryCount = 0;

                new CleanupTask().execute(context);

                // Message sync is only started for a device that is already registered.
                if (PrefsUtil.isDeviceRegistered(context))
                    new MessageSyncTask().execute(context);

                // A pending sync only starts when a server URL is stored; otherwise the flag stays
                // set and the next connection tries again.
                if (PendingSyncTask.pending && PrefsUtil.hasServerUrl(context)) {
                    new PendingSyncTask(context, true).start();
                    // Clearing the flag after start keeps a later connectivity broadcast from
                    // starting the same sync twice.
                    PendingSyncTask.pending = false;
                }

                // Network types other than wifi and mobile start the tasks but post no type event.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    EventBus.getDefault().post(new ConnectionStateEvent("wifi", true));

                else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    EventBus.getDefault().post(new ConnectionStateEvent("mobile", true));

            } else {
                EventBus.getDefault().post(new ConnectionStateEvent("wifi", false));
                EventBus.getDefault().post(new ConnectionStateEvent("mobile", false));
            }
        }
    }
}
