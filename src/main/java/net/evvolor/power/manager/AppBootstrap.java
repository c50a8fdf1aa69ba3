package net.evvolor.power.manager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import io.realm.Realm;

import net.evvolor.power.module.hub.receivers.ConnectivityReceiver;
import net.evvolor.power.module.hub.receivers.PowerConnectionReceiver;
import net.evvolor.power.service.ChargedService;

/**
 * The Application: keeps the application context for code that has none at hand, and starts the
 * app's services once the user has agreed to the terms.
 */
public class AppBootstrap extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The session store, and the hub receivers: power and connectivity broadcasts reach only
        // receivers registered at run time.
        Realm.init(this);
        IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        power.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(new PowerConnectionReceiver(), power);
        IntentFilter connectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivity.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(new ConnectivityReceiver(), connectivity);
    }

    public static Context getContext() {
        return context;
    }

    /** Starts the battery service, which shows the ongoing notification. */
    public static void startServices(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, ChargedService.class));
    }
}
