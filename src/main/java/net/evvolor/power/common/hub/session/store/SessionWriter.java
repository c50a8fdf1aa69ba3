package net.evvolor.power.common.hub.session.store;

import io.realm.Realm;

import net.evvolor.power.common.hub.sync.PendingSyncTask;
import net.evvolor.power.store.cache.model.Session;

public class SessionWriter {

    private Session session;

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Stores the session in the default Realm and marks it for the pending sync. Throws
     * IllegalStateException when the store cannot be opened or written, and
     * RealmMigrationNeededException when its file holds model classes of another shape.
     */
    public void save() {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.copyToRealm(session);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        PendingSyncTask.pending = true;
    }
}
