/*
 * Keeps one shared trash scan and its results for the whole process. Three scanners report into
 * one callback, which appends items to a list guarded by a lock and fans each event out to the
 * registered listeners. When every scanner has finished, the callback notifies the listeners,
 * clears them, and serializes the list to a file under the app's external files directory. That
 * file is loaded when the instance is created. A save time kept in preferences decides whether a
 * scan request replays the saved list or scans again, and removals made by cleaning are applied to
 * the list and saved at once.
 */
package net.evvolor.power.module.clean.scan;

import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.manager.i.ThreadPoolManager;
import net.evvolor.power.module.clean.cache.FileUtils;
import net.evvolor.power.module.clean.model.AppCacheTrashItem;
import net.evvolor.power.module.clean.model.TrashItem;
import net.evvolor.power.module.clean.presenter.ScanListener;
import net.evvolor.power.module.clean.presenter.ScanListenerAdapter;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.util.StreamUtils;

/**
 * 扫描管理器
 */
public class TrashScanManager {

    /**
     * The holder class delays creating the instance, and with it the scanners and the cache load,
     * until getInstance is first called.
     */
    private static class SingletonHolder {
        final static TrashScanManager INSTANCE = new TrashScanManager();
    }

    public static TrashScanManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final int STATE_SCANNING = 1;
    private final int STATE_CACHED = 2;
    private final int STATE_STALE = 3;

    /**
     * Recomputed by updateState at each scan request and set by startScan while the scanners are
     * started.
     */
    private volatile int state = STATE_STALE;

    /**
     * Listeners receiving live events. The set is emptied once every scanner has finished.
     */
    private final Set<ScanListener> listeners = new HashSet<>();

    /**
     * Item adds and iteration happen under lock. A cache file that reads successfully replaces
     * this list.
     */
    private ArrayList<TrashItem> trashItems = new ArrayList<>();
    private final Object lock = new Object();
    private ArrayList<TrashScanner> scanners;
    private ScanCallback callback;
    /**
     * counts and finished hold one slot per scanner and are indexed by the index each scanner
     * reports.
     */
    private int[] counts;
    private boolean finished[];

    /**
     * The scanners are created before the cache is read, and neither step starts a scan.
     */
    private TrashScanManager() {
        initScanners();
        loadCache();
    }

    /**
     * Replays the saved list on the UI queue as if it were a fresh scan: start, then each item
     * with progress 100 and its name, then finish. The lock is held for the whole loop so the list
     * cannot change mid-replay. The listener is never added to the live set.
     */
    private void replayCache(final ScanListener listener) {
        ThreadPoolManager.getInstance().postUi(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                synchronized (lock) {
                    for (TrashItem item : trashItems) {
                        listener.onTrashFound(item);
                        // slow down the replay after large items
                        if (item.size > 3048576F) {
                            try {
                                Thread.sleep(16);
                            } catch (Exception ignored) {
                            }
                        }
                        listener.onProgress(100, item.name);
                    }
                }
                listener.onFinish();
            }
        });
    }


    /**
     * Builds a standalone scanner wired straight to the adapter, outside the shared list,
     * listeners and cache. prepare is called before the scanner is created.
     */
    private TrashScanner createScanner(final ScanListenerAdapter adapter) {
        adapter.prepare();
        TrashScanner scanner = new WeixinScanner(new TrashListener() {
            @Override
            public void onItemFound(TrashItem item) {
                adapter.onTrashFound(item);
            }

            @Override
            public void onScanFinish(int scannerIndex) {
                adapter.onFinish();
            }

            @Override
            public void onProgress(int scannerIndex, int percentage, String path) {
                adapter.onProgress(percentage, path);
            }

            @Override
            public void onSizeFound(long size, int type) {
                adapter.onSizeChanged(size, type);
            }

            @Override
            public void onScanStart(int scannerIndex) {
                adapter.onStart();
            }
        });
        return scanner;
    }

    /**
     * Reads the list that saveCache wrote. Any exception is logged, and the existing list is kept.
     */
    @SuppressWarnings("unchecked")
    private void loadCache() {

        ChangeLogger.logDebug("TrashSize", "initCache*****");
        File cacheDir = AppBootstrap.getContext().getExternalFilesDir("file_cache");
        // Returns early when the directory is missing and cannot be created.
        if (cacheDir != null && !cacheDir.exists() && !cacheDir.mkdirs()) return;
        File file = new File(cacheDir, "tfc" + ".info");
        ObjectInputStream in = null;
        ArrayList<TrashItem> list = null;
        try {
            in = FileUtils.openObjectInput(file);
            list = (ArrayList<TrashItem>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            ChangeLogger.logException("TrashSize", "Cache" + e.getMessage(), e);
        } finally {
            StreamUtils.close(in);
        }
        if (list != null) {
            // Only a successful read replaces the list.
            trashItems = list;
        }
        ChangeLogger.logDebug("TrashSize", "cache end lsit:" + (list == null));
    }


    /**
     * The three scanners share one callback, and the arrays get one slot per scanner.
     */
    private void initScanners() {


        scanners = new ArrayList<>();

        callback = new ScanCallback();

        scanners.add(new FileTrashScanner(callback));

        scanners.add(new AppCacheScanner(callback));

        scanners.add(new PeriodicCacheScanner(callback));

        counts = new int[scanners.size()];
        finished = new boolean[scanners.size()];
    }

    /**
     * Yields cached only when the last save was at most 30 minutes ago and items exist. Example: a
     * save 20 minutes ago with 5 items gives cached, while a save 31 minutes ago, or an empty
     * list, gives stale.
     */
    private int updateState() {
        long scanTime = PowerPrefs.getCleanScanTime(AppBootstrap.getContext());
        if ((System.currentTimeMillis() - scanTime) <= 30 * 60 * 1000 && !trashItems.isEmpty()) {
            state = STATE_CACHED;
        } else {
            state = STATE_STALE;
        }
        return state;
    }

    /**
     * Sends a start and every item found so far, then adds the listener, all under the same lock
     * that guards adds. No item is missed or sent twice between the replay and live delivery.
     */
    private void attachListener(ScanListener listener) {
        listener.onStart();
        synchronized (lock) {
            for (TrashItem item : trashItems) {
                listener.onTrashFound(item);
            }
            listeners.add(listener);
        }
    }

    /**
     * Writes the list as one serialized object through a length-prefixed writer. The scan time in
     * preferences is updated only when writeToFile returns without an exception, so a failed write
     * leaves the old time in place.
     */
    private void saveCache(ArrayList<TrashItem> data) {
        File cacheDir = AppBootstrap.getContext().getExternalFilesDir("file_cache");
        if (cacheDir != null && !cacheDir.exists() && !cacheDir.mkdirs()) return;
        File file = new File(cacheDir, "tfc" + ".info");
        boolean success = false;
        FileUtils.LengthPrefixedWriter writer = null;
        ObjectOutputStream outputStream = null;
        try {
            writer = FileUtils.createLengthPrefixedWriter(file);
            outputStream = writer.getObjectOutput();
            outputStream.writeObject(data);
            writer.writeToFile();
            success = true;
        } catch (Exception e) {
            ChangeLogger.logException("TrashSize", e.getMessage(), e);
            e.printStackTrace();
        } finally {
            StreamUtils.close(outputStream);
        }
        if (success) {
            PowerPrefs.setCleanScanTime(AppBootstrap.getContext(), System.currentTimeMillis());
        }
    }

    /**
     * Registers the listener and resets the list and the per-scanner flags under the lock before
     * any scanner starts, so old and new items are not mixed. The state becomes cached once scan()
     * has returned for each scanner.
     */
    private void startScan(ScanListener listener) {
        state = STATE_SCANNING;
        synchronized (lock) {
            listeners.add(listener);
            this.trashItems.clear();
            for (int i = 0, N = counts.length; i < N; i++) {
                counts[i] = 0;
                finished[i] = false;
            }
        }
        listener.onStart();
        ChangeLogger.logDebug("TrashSize", "startScanner size:" + trashItems.size());
        for (TrashScanner scanner : scanners) {
            scanner.scan();
        }
        state = STATE_CACHED;
    }

    /**
     * Does nothing for a listener that is not in the set.
     */
    public void removeListener(ScanListener listener) {
        synchronized (lock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Works on a copy so the cached list can shrink during the loop. Each given item removes at
     * most one cached item of the same type: types 8 and 2 match by package name, other types by
     * path, and empty keys never match. The list is saved afterwards even when nothing matched,
     * which also refreshes the scan time.
     */
    public void removeItems(ArrayList<TrashItem> items) {
        ArrayList<TrashItem> trashCopy = new ArrayList<>(trashItems);
        for (TrashItem item : items) {
            for (TrashItem cached : trashCopy) {
                if (item.type != cached.type) {
                    continue;
                }
                synchronized (lock) {
                    //rm duplicate packageName item
                    if (item.type == 8 || item.type == 2) {
                        // Items of types 8 and 2 must be AppCacheTrashItem instances, or these
                        // casts throw.
                        AppCacheTrashItem itemApp = (AppCacheTrashItem) item;
                        AppCacheTrashItem cachedApp = (AppCacheTrashItem) cached;
                        if (!TextUtils.isEmpty(itemApp.packageName) && itemApp.packageName.equals(cachedApp.packageName)) {
                            trashItems.remove(cached);
                            break;
                        }
                    } else if (!TextUtils.isEmpty(cached.path) && cached.path.equals(item.path)) {
                        trashItems.remove(cached);
                        break;
                    }
                }
            }
        }
        saveCache(trashItems);
    }

    /**
     * Runs a one-off scan for the adapter on the UI queue, and its results go only to that
     * adapter.
     */
    public void runScanner(final ScanListenerAdapter adapter) {
        ThreadPoolManager.getInstance().postUi(new Runnable() {
            @Override
            public void run() {
                createScanner(adapter).scan();
            }
        });

    }

    /**
     * Picks an action by state: a joining listener gets the items found so far, a recent cache is
     * replayed, and otherwise a new scan starts. All three run on the UI queue.
     */
    @WorkerThread
    public void scan(final ScanListener listener) {
        final int state = updateState();
        switch (state) {
            case STATE_SCANNING:
                ThreadPoolManager.getInstance().postUi(new Runnable() {
                    @Override
                    public void run() {
                        attachListener(listener);
                    }
                });
                break;
            case STATE_CACHED:
                replayCache(listener);
                break;
            default:
            case STATE_STALE:
                ThreadPoolManager.getInstance().postUi(new Runnable() {
                    @Override
                    public void run() {
                        startScan(listener);
                    }
                });
                break;
        }
    }

    private class ScanCallback implements TrashListener {

        @Override
        public void onItemFound(TrashItem item) {
            synchronized (lock) {
                trashItems.add(item);
                for (ScanListener listener : listeners) {
                    listener.onTrashFound(item);
                }
            }
        }

        @Override
        public void onScanFinish(int scannerIndex) {
            synchronized (lock) {
                finished[scannerIndex] = true;
                for (boolean b : finished) {
                    if (!b) {
                        // still have some scanner in progress.
                        return;
                    }
                }
                // An exception from one listener stops the remaining listeners from hearing
                // onFinish, but the set is still cleared and the list saved.
                try {
                    for (ScanListener listener : listeners) {
                        listener.onFinish();
                    }
                } catch (Exception ignored) {
                }
                listeners.clear();
                saveCache(trashItems);
            }
        }

        @Override
        public void onSizeFound(long size, int type) {

        }

        @Override
        public void onScanStart(int scannerIndex) {

            // Resets that scanner's slot so a restarted scanner counts as unfinished.
            counts[scannerIndex] = 0;
            finished[scannerIndex] = false;
        }

        @Override
        public void onProgress(int scannerIndex, int percentage, String path) {
            synchronized (lock) {
                for (ScanListener listener : listeners) {
                    listener.onProgress(percentage, path);
                }
            }
        }
    }
}
