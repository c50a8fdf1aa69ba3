/*
 * Keeps one screen's view of trash scan results and drives the cleaning of them. A private
 * listener, registered through the shared scan manager, groups each found item by its numeric type
 * and keeps three running sizes. Items of type 1 and type 4 feed separate sizes that are pushed to
 * the view, and every other type adds to the total. Cleaning and directory measuring run on a
 * background pool and report back through the view's handler, either as numbered messages or as
 * posted runnables. Removals are passed on to the manager so that its saved cache drops the same
 * items.
 */
package net.evvolor.power.module.clean.presenter;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;

import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.manager.i.ThreadPoolManager;
import net.evvolor.power.module.clean.cache.Callback;
import net.evvolor.power.module.clean.cache.FileUtils;
import net.evvolor.power.module.clean.cache.StorageUtils;
import net.evvolor.power.module.clean.model.TrashItem;
import net.evvolor.power.module.clean.scan.TrashScanManager;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.SystemInfoUtils;

public class CleanPresenter {

    private CleanView view;
    private TrashScanManager manager;
    private ScanListener scanListener;
    private Handler handler;
    /**
     * Items grouped by their numeric type. A list is created when the first item of that type
     * arrives, so get returns null for types not yet seen.
     */
    private SparseArray<ArrayList<TrashItem>> trashByType = new SparseArray<>();
    /**
     * Sum of sizes for all types except 1 and 4. It is reset at each scan start and lowered as
     * items are cleaned.
     */
    private long totalSize;
    private long apkSize;
    private long largeSize;

    /**
     * The handler is read once from the view, so every later message and post goes to that
     * handler. The listener is not registered until register is called.
     */
    public CleanPresenter(CleanView view) {
        this.view = view;
        this.manager = TrashScanManager.getInstance();
        this.handler = view.getHandler();
        this.scanListener = new PresenterScanListener();
    }

    /**
     * Passes a copy so the manager works on its own list while the caller's list can still change.
     */
    private void syncCache(ArrayList<TrashItem> data) {
        manager.removeItems(new ArrayList<>(data));
    }

    /**
     * An empty selection makes cleanTrash deselect nothing, so it deletes every item of the types
     * it gathers.
     */
    public void clearAll() {
        cleanTrash(new ArrayList<TrashItem>());
    }

    /**
     * Removes each given item from the stored list of that type by matching path, lowers that
     * type's size, and pushes the list and new size to the view once per item. Example: with
     * apkSize 500, two type 1 items of 100 and 50 give view calls with 400 and then 350. The size
     * drops even when no path matched, and types other than 1 and 4 change no size.
     */
    public void deleteItems(int type, ArrayList<TrashItem> items) {
        if (items == null) return;

        ChangeLogger.logDebug("devuser", "deleteData" + items.size());
        ArrayList<TrashItem> trash = trashByType.get(type);
        for (TrashItem search : items) {
            if (trash != null) {
                TrashItem target = null;
                for (TrashItem item : trash) {
                    // An item with an empty path never matches anything.
                    if (!TextUtils.isEmpty(search.path) && search.path.equals(item.path)) {
                        target = item;
                        break;
                    }
                }
                if (target != null) {
                    trash.remove(target);
                }
            }
            if (type == 1) {
                apkSize -= search.size;
                view.onApkTrashDataChanged(trash, apkSize);
            } else if (type == 4) {
                largeSize -= search.size;
                view.onLargeTrashDataChanged(trash, largeSize);
            }
        }
        // The manager drops these items from its cache and rewrites the cache file.
        syncCache(items);


    }

    /**
     * Returns null until a type 1 item has been found in the current scan.
     */
    @Nullable
    public ArrayList<TrashItem> getApkTrash() {
        return trashByType.get(1);
    }

    @Nullable
    public ArrayList<TrashItem> getLargeTrash() {
        return trashByType.get(4);
    }

    /**
     * Concatenates types 5, 8, 6, 2 and 3 in that order and leaves out types 1 and 4. Before any
     * scan the result is empty, not null.
     */
    public ArrayList<TrashItem> getAllTrash() {
        ArrayList<TrashItem> result = new ArrayList<>();
        ArrayList<TrashItem> trash = trashByType.get(5);
        if (trash != null) {
            result.addAll(trash);
        }
        trash = trashByType.get(8);
        if (trash != null) {
            result.addAll(trash);
        }
        trash = trashByType.get(6);
        if (trash != null) {
            result.addAll(trash);
        }
        trash = trashByType.get(2);
        if (trash != null) {
            result.addAll(trash);
        }
        trash = trashByType.get(3);
        if (trash != null) {
            result.addAll(trash);
        }
        return result;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Stops scan callbacks to this presenter. Items already stored stay in the map.
     */
    public void unregister() {
        manager.removeListener(scanListener);
    }

    /**
     * Runs on a background thread in two passes. First, types 5, 3 and 6 are gathered; each
     * selected item found by path is dropped from that list and reported without delete being
     * called, and the rest are deleted. Then, after other processes are killed, types 8 and 2 are
     * deleted the same way with an 88 ms pause per item. Each removal lowers totalSize and sends
     * message 7 with its path; message 6 is sent first and message 8 last.
     */
    public void cleanTrash(final ArrayList<TrashItem> items) {
        ThreadPoolManager.getInstance().postBackground(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(6);
                /**step1 clean file*/
                ArrayList<TrashItem> all = new ArrayList<>();

                ArrayList<TrashItem> trash = trashByType.get(5);
                if (trash != null) {
                    all.addAll(trash);
                }

                trash = trashByType.get(3);
                if (trash != null) {
                    all.addAll(trash);
                }

                trash = trashByType.get(6);
                if (trash != null) {
                    all.addAll(trash);
                }

                for (TrashItem search : items) {
                    TrashItem target = null;
                    for (TrashItem item : all) {
                        if (!TextUtils.isEmpty(search.path) && search.path.equals(item.path)) {
                            target = item;
                            break;
                        }
                    }

                    if (target != null) {
                        all.remove(target);
                        totalSize -= target.size;
                        handler.obtainMessage(7, target.path).sendToTarget();
                    }
                }

                CommonUtils.killOtherProcesses(AppBootstrap.getContext());

                // The manager's cache is updated for the whole batch before any delete call runs.
                syncCache(all);
                // Walking from the end lets remove(i) shrink the list without shifting items that
                // have not been visited yet.
                for (int i = all.size() - 1; i >= 0; i--) {
                    TrashItem item = all.get(i);
                    item.delete();
                    totalSize -= item.size;
                    handler.obtainMessage(7, item.path).sendToTarget();
                    all.remove(i);
                }

                CommonUtils.killBackgroundTasks(AppBootstrap.getContext());

                // The list is empty again at this point, so this batch holds only types 8 and 2.
                trash = trashByType.get(8);
                if (trash != null) {
                    all.addAll(trash);
                }
                trash = trashByType.get(2);
                if (trash != null) {
                    all.addAll(trash);
                }

                syncCache(all);
                for (int i = all.size() - 1; i >= 0; i--) {
                    TrashItem item = all.get(i);
                    item.delete();
                    totalSize -= item.size;
                    try {
                        Thread.sleep(88);
                    } catch (Exception ignored) {
                    }
                    handler.obtainMessage(7, item.path).sendToTarget();
                    all.remove(i);
                }


                handler.sendEmptyMessage(8);
            }
        });
    }

    /**
     * Depending on the manager's state, this starts a fresh scan, joins one in progress, or
     * replays cached results. All results arrive through the private listener.
     */
    public void register() {
        manager.scan(scanListener);
    }

    /**
     * Resolves each name under external storage and measures it on a background thread when it
     * exists. The size is posted to the handler and sent to one of two view callbacks, chosen by
     * exact string match. Other names are measured but reported nowhere.
     */
    public void measureDirs(final String[] dirs) {
        ThreadPoolManager.getInstance().postBackground(new Runnable() {
            @Override
            public void run() {
                for (final String s : dirs) {
                    File dir = new File(StorageUtils.getExternalStoragePath(), s);
                    if (dir.exists()) {
                        FileUtils.getFolderSize(dir, new Callback<Long>() {
                            @Override
                            public void onResult(final Long size) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (s.equals("/tencent/MicroMsg")) {
                                            view.onWeixinTrashDataChanged(size);
                                        } else if ("/".equals(s)) {
                                            view.onQQTrashDataChanged(size);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Turns manager callbacks into map and size updates plus handler messages. onStart clears
     * everything so that a replay or a rescan does not count items twice.
     */
    private class PresenterScanListener implements ScanListener {
        @Override
        public void onTrashFound(TrashItem item) {
            ChangeLogger.logDebug("TrashSize", "onTrashFind" + item.path + " s:" + SystemInfoUtils.formatSize(item.size, false) + " all:" + SystemInfoUtils.formatSize(totalSize, false));

            ArrayList<TrashItem> trash = trashByType.get(item.type);
            if (trash == null) {
                trash = new ArrayList<>();
                trashByType.put(item.type, trash);
            }
            trash.add(item);

            // Posted view updates read the list and the size when they run, not when they are
            // posted.
            if (item.type == 1) {
                apkSize += item.size;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.onApkTrashDataChanged(trashByType.get(1), apkSize);
                    }
                });
            } else if (item.type == 4) {

                largeSize += item.size;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.onLargeTrashDataChanged(trashByType.get(4), largeSize);
                    }
                });

            } else {
                totalSize += item.size;
            }

            // Message 3 is sent for every found item, whatever its type.
            Message msg = handler.obtainMessage();
            msg.what = 3;
            handler.sendMessage(msg);
        }

        @Override
        public void onFinish() {
            handler.sendEmptyMessage(4);
        }

        @Override
        public void onProgress(int percentage, String path) {
            // The percentage is dropped; only the path goes out, as message 1.
            Message msg = handler.obtainMessage();
            msg.obj = path;
            msg.what = 1;
            handler.sendMessage(msg);
        }

        @Override
        public void onStart() {
            // Reset before any item arrives. The posted update passes the type 1 and type 4 lists
            // as they stand when it runs, which is null if no item of that type has arrived yet.
            totalSize = 0;
            largeSize = 0;
            apkSize = 0;
            trashByType.clear();
            handler.sendEmptyMessage(2);
            ChangeLogger.logDebug("TrashSize", "onStart size:" + SystemInfoUtils.formatSize(totalSize, false));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.onApkTrashDataChanged(trashByType.get(1), apkSize);
                    view.onLargeTrashDataChanged(trashByType.get(4), largeSize);
                }
            });
        }
    }
}
