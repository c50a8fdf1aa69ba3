/*
 * Callbacks through which the cleaning presenter pushes item lists and sizes, plus the handler
 * that receives all of its messages and posts.
 */
package net.evvolor.power.module.clean.presenter;

import android.os.Handler;

import java.util.List;

import net.evvolor.power.module.clean.model.TrashItem;

public interface CleanView {
    void onApkTrashDataChanged(List<TrashItem> items, long size);
    void onLargeTrashDataChanged(List<TrashItem> items, long size);
    void onQQTrashDataChanged(long size);
    void onWeixinTrashDataChanged(long size);
    Handler getHandler();
}
