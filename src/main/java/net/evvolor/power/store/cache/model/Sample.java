/*
 * Realm-persisted sample holding a label, timestamp, count, weight and level. Every field has a
 * setter, but only timestamp has a getter, so the other values are read through the public fields.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Sample extends RealmObject {
    public String label;
    public long timestamp;
    public int count;
    public float weight;
    public int level;

    public Sample() {}

    public long getTimestamp() { return timestamp; }

    public void setCount(int c) { this.count = c; }

    public void setWeight(float w) { this.weight = w; }

    public void setLevel(int l) { this.level = l; }

    public void setTimestamp(long t) { this.timestamp = t; }

    public void setLabel(String l) { this.label = l; }
}
