package net.evvolor.power.module.clean.presenter;

import android.os.Handler;

import java.util.List;

import net.evvolor.power.module.clean.model.TrashItem;

public interface CleanView {
    void onApkTrashDataCharge(List<TrashItem> items, long size);
    void onLargeTrashDataCharge(List<TrashItem> items, long size);
    void onQQTrashDataCharge(long size);
    void onWeixinTrashDataCharge(long size);
    Handler getHandler();
}
