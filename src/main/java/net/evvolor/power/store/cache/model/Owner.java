package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

/**
 * Session's owner link. Nothing reads or writes any of its fields yet, so it holds none.
 */
public class Owner extends RealmObject {
    public Owner() {}
}
