package net.evvolor.power.common.hub.sync;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmResults;

import net.evvolor.power.core.remote.util.LogUtil;
import net.evvolor.power.core.remote.util.PrefsUtil;
import net.evvolor.power.store.cache.model.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the stored sessions to the sync server (POST server_url + "/sessions", a JSON array) and,
 * when clearSent is set, removes the sent ones from the store. A failed send is tried again until
 * retryCount reaches MAX_RETRIES; then the sync stays pending for the next connection.
 */
public class PendingSyncTask extends Thread {

    private static final String TAG = LogUtil.tagFor(PendingSyncTask.class);

    static final int MAX_RETRIES = 3;

    private static final long RETRY_DELAY_MS = 500;

    /** Failed sends since the network last came back (ConnectivityReceiver resets it). */
    public static volatile int retryCount;

    /** Stored sessions wait for a send (set by SessionWriter and by a send that gave up). */
    public static volatile boolean pending;

    private final Context context;
    private final boolean clearSent;

    public PendingSyncTask(Context context, boolean clearSent) {
        this.context = context.getApplicationContext();
        this.clearSent = clearSent;
    }

    @Override
    public void run() {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<Session> sessions = realm.where(Session.class).findAll();
            if (sessions.isEmpty()) return;
            JSONArray body = new JSONArray();
            for (Session session : sessions)
                body.put(new JSONObject().put("tag", session.tag).put("level", session.level).put("createdAt", session.createdAt));
            while (!send(body)) {
                if (++retryCount >= MAX_RETRIES) {
                    pending = true;
                    return;
                }
                Thread.sleep(RETRY_DELAY_MS);
            }
            if (clearSent) {
                realm.beginTransaction();
                sessions.deleteAllFromRealm();
                realm.commitTransaction();
            }
        } catch (JSONException | InterruptedException e) {
            pending = true;
        } finally {
            realm.close();
        }
    }

    private boolean send(JSONArray body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(PrefsUtil.getServerUrl(context) + "/sessions").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            LogUtil.error(TAG, "Sending the sessions failed: " + e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
