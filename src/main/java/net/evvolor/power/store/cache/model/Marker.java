/*
 * Realm-persisted type with no fields of its own and only a no-argument constructor.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Marker extends RealmObject {
    public Marker() {}
}
