// Stand-in for io.realm.RealmResults: the objects a query found when it ran (not a live view),
// which can be deleted from the stand-in Realm together.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> found;

    RealmResults(Realm realm, Class<E> clazz, List<E> found) {
        this.realm = realm;
        this.clazz = clazz;
        this.found = found;
    }

    @Override
    public E get(int index) {
        return found.get(index);
    }

    @Override
    public int size() {
        return found.size();
    }

    /** Must run inside a transaction of the Realm that ran the query. */
    public boolean deleteAllFromRealm() {
        return realm.delete(clazz, found);
    }
}
