/*
 * Realm-persisted object holding one name string, read through its getter.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Label extends RealmObject {
    public String name;

    public Label() {}

    public String getName() { return name; }
}
