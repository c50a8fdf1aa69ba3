/*
 * Receives the scan events in turn: start, each found item, progress text, and finish.
 */
package net.evvolor.power.module.clean.presenter;

import net.evvolor.power.module.clean.model.TrashItem;

public interface ScanListener {
    void onTrashFound(TrashItem item);

    void onFinish();

    void onProgress(int percentage, String secondaryText);

    void onStart();
}
