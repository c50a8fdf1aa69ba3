/*
 * Realm-persisted rectangle with four double edges, exposed through getters only; nothing here
 * enforces that left is at most right or that top is at most bottom.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Bounds extends RealmObject {
    public double left;
    public double top;
    public double right;
    public double bottom;

    public Bounds() {}

    public double getRight() { return right; }

    public double getBottom() { return bottom; }

    public double getLeft() { return left; }

    public double getTop() { return top; }
}
