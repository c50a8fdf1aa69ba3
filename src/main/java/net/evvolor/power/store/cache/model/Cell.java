/*
 * Realm-persisted grid cell with column and row counts, a slot, an integer flags value and
 * optional text.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Cell extends RealmObject {
    public int columns;
    public int rows;
    public int slot;
    public int flags;
    public String text;

    /**
     * Each field is set through its setter to zero, and text to null, which matches the Java
     * defaults.
     */
    public Cell() {
        setColumns(0);
        setRows(0);
        setSlot(0);
        setFlags(0);
        setText(null);
    }

    public void setFlags(int f) { this.flags = f; }

    public void setSlot(int s) { this.slot = s; }

    public void setColumns(int c) { this.columns = c; }

    public void setRows(int r) { this.rows = r; }

    public void setText(String t) { this.text = t; }
}
