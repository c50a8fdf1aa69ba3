/*
 * Plain non-Realm holder that fixes a single Origin reference at construction and exposes it as a
 * final field.
 */
package net.evvolor.power.store.cache.model;

import lib.core.common.Origin;

public class Wrapper {
    public final Origin source;

    public Wrapper(Origin s) {
        this.source = s;
    }
}
