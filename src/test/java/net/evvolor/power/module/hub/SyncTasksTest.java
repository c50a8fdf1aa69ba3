/*
 * Tests two parts of the sync work without the connectivity receiver. First, PendingSyncTask is
 * run against a URL whose server was already stopped; it gives up after three tries, stays pending
 * and keeps the stored session. Second, CleanupTask removes a session older than a week and a
 * notification marked read, and keeps a recent session and an unread notification. The static
 * pending and retryCount fields are reset before the run because they outlive a single task.
 */
package net.evvolor.power.module.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import io.realm.Realm;

import net.evvolor.power.common.hub.session.store.SessionWriter;
import net.evvolor.power.common.hub.sync.PendingSyncTask;
import net.evvolor.power.core.remote.task.CleanupTask;
import net.evvolor.power.store.cache.model.Notification2;
import net.evvolor.power.store.cache.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import server.sync.SyncServer;

/** The rules the sync work rests on: giving up on an unreachable server, and what cleanup drops. */
@RunWith(RobolectricTestRunner.class)
public class SyncTasksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Session session(long createdAt) {
        Session session = new Session();
        session.createdAt = createdAt;
        return session;
    }

    /**
     * SessionWriter is what stores a session in Realm, so the tests seed data the same way the app
     * does.
     */
    private static void store(Session session) {
        SessionWriter writer = new SessionWriter();
        writer.setSession(session);
        writer.save();
    }

    @Test
    public void unreachableServerIsRetriedThenLeftPendingWithSessionsKept() throws Exception {
        SyncServer gone = new SyncServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", gone.url()).commit();
        // The URL is saved before the server stops, so the task reaches an address with nothing
        // behind it.
        gone.stop();
        store(session(System.currentTimeMillis()));
        PendingSyncTask.pending = false;
        PendingSyncTask.retryCount = 0;

        new PendingSyncTask(app, true).run();

        // Three failed tries end the run; pending stays set, and the session is not removed
        // because it was never sent.
        assertEquals(3, PendingSyncTask.retryCount);
        assertTrue(PendingSyncTask.pending);
        assertEquals(1, Realm.getDefaultInstance().where(Session.class).findAll().size());
    }

    @Test
    public void cleanupDropsReadMessagesAndWeekOldSessions() {
        long now = System.currentTimeMillis();
        // 8 days is 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, past the week limit, while the
        // one-minute-old session stays inside it.
        store(session(now - 8L * 24 * 60 * 60 * 1000));
        store(session(now - 60 * 1000));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new Notification2(0, "已读", "", "")).setRead(true);
        realm.copyToRealm(new Notification2(0, "未读", "", ""));
        realm.commitTransaction();
        // Runs the AsyncTask's work on the calling thread, so execute returns only after cleanup
        // has finished and the asserts see its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        new CleanupTask().execute(app);

        List<Session> sessions = realm.where(Session.class).findAll();
        assertEquals(1, sessions.size());
        assertEquals(now - 60 * 1000, sessions.get(0).createdAt);
        List<Notification2> messages = realm.where(Notification2.class).findAll();
        assertEquals(1, messages.size());
        // Only the notification marked read is gone; the unread one remains with its title intact.
        assertEquals("未读", messages.get(0).title);
    }
}
