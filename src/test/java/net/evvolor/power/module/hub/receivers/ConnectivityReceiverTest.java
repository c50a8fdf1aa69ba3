/*
 * Sends Bluetooth and connectivity broadcasts to the app and checks what its receiver publishes on
 * EventBus. Events collects ConnectionStateEvent objects. setUp makes AsyncTask work run inline,
 * starts a SyncServer and stores one session through a power-disconnected broadcast. When Wi-Fi
 * comes back with a server URL set, the test expects both events, a reset retry state and the
 * queued message saved as unread. It then polls until the session has reached the server and left
 * the local store. Without a URL the sync stays pending and the session stays local.
 */
package net.evvolor.power.module.hub.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import io.realm.Realm;

import net.evvolor.power.common.hub.events.ConnectionStateEvent;
import net.evvolor.power.common.hub.sync.PendingSyncTask;
import net.evvolor.power.store.cache.model.Notification2;
import net.evvolor.power.store.cache.model.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import server.sync.SyncServer;

/**
 * Bluetooth and network broadcasts reach the receiver the app registers; regaining a
 * network runs the sync work against the sync server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    public static class Events {
        final List<ConnectionStateEvent> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(ConnectionStateEvent event) {
            seen.add(event);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        PendingSyncTask.pending = false;
        // retryCount starts at 2 so the reconnect test can show it being reset to 0.
        PendingSyncTask.retryCount = 2;
        // AsyncTask work runs on the calling thread, so the receiver's tasks finish inside the
        // broadcast dispatch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        EventBus.getDefault().register(events);
        server = new SyncServer();
        // A session stored while offline.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The events from the setup broadcast are cleared so each test counts only the events it
        // causes itself.
        events.seen.clear();
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's collector from receiving events published by later
        // tests.
        EventBus.getDefault().unregister(events);
        server.stop();
    }

    private void wifiComesBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver reads the active network when the broadcast arrives, so the network must be
        // set before the broadcast is sent.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered through the main looper, so idling is what runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reconnectSendsSessionsAndFetchesMessages() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", server.url()).putString("device_id", "dev 1").commit();
        server.queueMessage("dev 1", new JSONObject().put("status", 1).put("title", "充电提醒").put("body", "电量已满"));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        wifiComesBack();

        // The Bluetooth broadcast then the connectivity broadcast give exactly two events, in that
        // order, both connected.
        assertEquals(2, events.seen.size());
        assertEquals("bluetooth", events.seen.get(0).type);
        assertEquals("wifi", events.seen.get(1).type);
        assertTrue(events.seen.get(0).connected && events.seen.get(1).connected);
        assertEquals(0, PendingSyncTask.retryCount);
        assertFalse(PendingSyncTask.pending);

        List<Notification2> messages = Realm.getDefaultInstance().where(Notification2.class).findAll();
        assertEquals(1, messages.size());
        assertEquals("电量已满", messages.get(0).body);
        // The message queued for device "dev 1" is fetched on reconnect and saved with read false.
        assertFalse(messages.get(0).read);

        // The pending sync runs on its own thread: the store is emptied once the server took it.
        long deadline = System.currentTimeMillis() + 10000;
        // The session upload finishes on another thread, so the store is polled every 20 ms for up
        // to 10 seconds before the result is asserted.
        while (!Realm.getDefaultInstance().where(Session.class).findAll().isEmpty() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertEquals(1, server.sessions().size());
        // The one uploaded session is the one setUp stored, tagged with the power-disconnected
        // action.
        assertEquals(Intent.ACTION_POWER_DISCONNECTED, server.sessions().get(0).getString("tag"));
        assertTrue(Realm.getDefaultInstance().where(Session.class).findAll().isEmpty());
    }

    @Test
    public void reconnectWithoutServerUrlKeepsTheSyncPending() {
        // No server_url is stored in this test, so the reconnect cannot send anything.
        wifiComesBack();

        assertTrue(PendingSyncTask.pending);
        // The session stored in setUp stays local and the server receives nothing.
        assertEquals(1, Realm.getDefaultInstance().where(Session.class).findAll().size());
        assertTrue(server.sessions().isEmpty());
    }
}
