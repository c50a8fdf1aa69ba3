package net.evvolor.power.core.remote.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import io.realm.Realm;

import net.evvolor.power.core.remote.util.LogUtil;
import net.evvolor.power.core.remote.util.PrefsUtil;
import net.evvolor.power.store.cache.model.Notification2;
import net.evvolor.power.util.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the registered device's new messages from the sync server (GET server_url +
 * "/messages?device=" + device id, a JSON array of {status, title, body, footer}) and stores each
 * as an unread Notification2.
 */
public class MessageSyncTask extends AsyncTask<Context, Void, Void> {

    private static final String TAG = LogUtil.tagFor(MessageSyncTask.class);

    @Override
    protected Void doInBackground(Context... contexts) {
        Context context = contexts[0];
        String response = NetworkHelper.httpGet(PrefsUtil.getServerUrl(context) + "/messages?device=" + Uri.encode(PrefsUtil.getDeviceId(context)));
        // httpGet answers "" for any failure.
        if (response.isEmpty()) return null;
        Realm realm = Realm.getDefaultInstance();
        try {
            JSONArray messages = new JSONArray(response);
            realm.beginTransaction();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                realm.copyToRealm(new Notification2(m.optInt("status"), m.optString("title"), m.optString("body"), m.optString("footer")));
            }
            realm.commitTransaction();
        } catch (JSONException e) {
            LogUtil.error(TAG, "Unreadable messages: " + e.getMessage());
        } finally {
            realm.close();
        }
        return null;
    }
}
