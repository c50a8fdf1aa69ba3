/*
 * Realm-persisted span from a long start to a long end with a double ratio; the code neither
 * orders start and end nor derives ratio from them.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Range extends RealmObject {
    public long start;
    public long end;
    public double ratio;

    public Range() {}

    public double getRatio() { return ratio; }

    public long getEnd() { return end; }

    public long getStart() { return start; }
}
