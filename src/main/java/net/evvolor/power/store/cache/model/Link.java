/*
 * Realm-persisted link that pairs a long cellId with a to-one reference to a Place.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Link extends RealmObject {
    public long cellId;
    public Place place;

    public Link() {}

    public Place getPlace() { return place; }

    public long getCellId() { return cellId; }
}
