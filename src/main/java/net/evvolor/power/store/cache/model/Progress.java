/*
 * Realm-persisted paging progress with page, page size, total and start and end times as longs.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Progress extends RealmObject {
    public int page;
    public int pageSize;
    /**
     * The class does not relate total to page or pageSize.
     */
    public int total;
    public long startedAt;
    public long endedAt;

    /**
     * All five fields are set to zero through their setters, the same values Java gives by
     * default.
     */
    public Progress() {
        setPage(0);
        setPageSize(0);
        setTotal(0);
        setStartedAt(0);
        setEndedAt(0);
    }

    public void setStartedAt(long s) { this.startedAt = s; }

    public void setPage(int p) { this.page = p; }

    public void setEndedAt(long e) { this.endedAt = e; }

    public void setPageSize(int ps) { this.pageSize = ps; }

    public void setTotal(int t) { this.total = t; }
}
