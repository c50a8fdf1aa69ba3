package net.evvolor.power.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * An {@link IntentService} whose worker currently ignores all intents.
 */
public class WorkerIntentService extends IntentService {
    public WorkerIntentService() {
        // The name passed to super names the worker thread. Every intent is ignored.
        super("WorkerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
