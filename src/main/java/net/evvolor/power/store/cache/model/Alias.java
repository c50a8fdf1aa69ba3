/*
 * Realm-persisted object holding one string value, which is read back through its getter.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Alias extends RealmObject {
    public String value;

    public Alias() {}

    public String getValue() { return value; }
}
