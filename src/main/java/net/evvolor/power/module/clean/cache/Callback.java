/*
 * Single-method listener; FileUtils.getFolderSize uses it to report per-entry sizes.
 */
package net.evvolor.power.module.clean.cache;

public interface Callback<T> {
    public void onResult(T t);
}
