package net.evvolor.power.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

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
    }

    public static Context getContext() {
        return context;
    }

    /** Starts the battery service, which shows the ongoing notification. */
    public static void startServices(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, ChargedService.class));
    }
}
