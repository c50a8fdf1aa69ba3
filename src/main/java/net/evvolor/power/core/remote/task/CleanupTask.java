package net.evvolor.power.core.remote.task;

import android.content.Context;
import android.os.AsyncTask;

import io.realm.Realm;

import net.evvolor.power.store.cache.model.Notification2;
import net.evvolor.power.store.cache.model.Session;

/**
 * Removes from the store what it no longer needs: messages already read, and sessions older than
 * MAX_AGE_MS that were never sent.
 */
public class CleanupTask extends AsyncTask<Context, Void, Void> {

    static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    @Override
    protected Void doInBackground(Context... contexts) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.where(Notification2.class).equalTo("read", true).findAll().deleteAllFromRealm();
            realm.where(Session.class).lessThan("createdAt", System.currentTimeMillis() - MAX_AGE_MS).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        return null;
    }
}
