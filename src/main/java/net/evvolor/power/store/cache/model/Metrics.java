/*
 * Realm-persisted bundle of metric values: strings for tag, label and unit, long timestamp and
 * total, many int counters and bounds, float scale, opacity and ratio, and three boolean flags.
 * Only priority, timestamp and total have setters. Every other field is written through its public
 * field and read through its getter.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Metrics extends RealmObject {
    public String tag;
    public String label;
    public String unit;
    public long timestamp;
    public long total;
    public int priority;
    public int index;
    public int level;
    /**
     * The code does not check that min is at most max.
     */
    public int min;
    public int max;
    public int offset;
    public int count;
    public float scale;
    public float opacity;
    public int width;
    public int depth;
    public int rank;
    public boolean visible;
    public boolean enabled;
    public boolean active;
    public float ratio;

    /**
     * Priority, timestamp and total are explicitly zeroed through their setters, which matches the
     * defaults that Java would give them anyway.
     */
    public Metrics() {
        setPriority(0);
        setTimestamp(0);
        setTotal(0);
    }

    public void setPriority(int p) { this.priority = p; }

    public void setTimestamp(long t) { this.timestamp = t; }

    public int getCount() { return count; }

    public long getTotal() { return total; }

    public int getMin() { return min; }

    public int getMax() { return max; }

    public int getPriority() { return priority; }

    public int getDepth() { return depth; }

    public int getWidth() { return width; }

    public long getTimestamp() { return timestamp; }

    public boolean isActive() { return active; }

    public boolean isVisible() { return visible; }

    public boolean isEnabled() { return enabled; }

    public int getRank() { return rank; }

    public float getScale() { return scale; }

    public int getOffset() { return offset; }

    public String getLabel() { return label; }

    public float getOpacity() { return opacity; }

    public int getIndex() { return index; }

    public float getRatio() { return ratio; }

    public String getUnit() { return unit; }

    public String getTag() { return tag; }

    public int getLevel() { return level; }

    public void setTotal(long t) { this.total = t; }
}
