/*
 * Realm-persisted user settings with boolean toggles for display, notification, sound, vibration
 * and auto sync, plus an int page size and retry count. Values are read through getters and
 * written directly to the public fields.
 */
package net.evvolor.power.store.cache.model;

import io.realm.RealmObject;

public class Settings2 extends RealmObject {
    public boolean darkMode;
    public boolean notify;
    public boolean sound;
    public boolean vibrate;
    public int pageSize;
    /**
     * No bound is applied here, so zero or negative counts are stored as given.
     */
    public int retryCount;
    public boolean autoSync;

    public Settings2() {}

    public boolean isNotify() { return notify; }

    public int getPageSize() { return pageSize; }

    public boolean isAutoSync() { return autoSync; }

    public boolean isSound() { return sound; }

    public boolean isDarkMode() { return darkMode; }

    public boolean isVibrate() { return vibrate; }

    public int getRetryCount() { return retryCount; }
}
