/*
 * Realm-persisted object holding one string value, used as the element type of Article's tag list.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Tag extends RealmObject {
    public String value;

    public Tag() {}

    public String getValue() { return value; }
}
