/*
 * Realm-persisted pair of title and subtitle strings, read through getters only.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Headline extends RealmObject {
    public String title;
    public String subtitle;

    public Headline() {}

    public String getTitle() { return title; }

    public String getSubtitle() { return subtitle; }
}
