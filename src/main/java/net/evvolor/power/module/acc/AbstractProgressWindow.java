/*
 * Runs a force-stop pass over a list of processes and passes the progress reported by AppAccUtils
 * both to a caller callback and to a subclass's UI hooks. start checks the accessibility service
 * and indexes the items by package name. It then starts a background thread that hands the package
 * list to AppAccUtils, with this object as listener, and shows the progress view. The listener
 * methods may run on any thread. They look the package up in appInfoMap and post a numbered
 * message to handler, which calls the matching abstract handle method on the handler's thread.
 * Subclasses supply the view, the per-app reactions and the teardown.
 */
package net.evvolor.power.module.acc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractProgressWindow implements AppAccUtils.AppAccListener {
    protected Context context;

    protected int totalCount;
    protected int finishedCount;

    /**
     * Keyed by package name. If two items share a package, the later one replaces the earlier
     * here, but both stay in pkgNames.
     */
    protected HashMap<String, ProcessItem> appInfoMap;
    protected ArrayList<String> pkgNames;
    protected ArrayList<ProcessItem> appInfos;
    protected AccJobDispatcher.AccJobCallback callback;
    protected AppAccUtils killManager;

    /**
     * Built without an explicit Looper, so it runs on the looper of the thread that constructs
     * this object. The message codes are 1 begin, 2 end, 3 finish (obj is a Boolean) and 4 fail.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleAppStopBegin((ProcessItem) msg.obj);
                    break;
                case 2:
                    handleAppStopEnd((ProcessItem) msg.obj);
                    break;
                case 3:
                    handleAppAccFinish((Boolean) msg.obj);
                    break;
                case 4:
                    handleAppFail((ProcessItem) msg.obj);
                    break;
            }
        }
    };


    public AbstractProgressWindow(Context context) {
        this.context = context;
        totalCount = 0;
        finishedCount = 0;
        appInfoMap = new HashMap<String, ProcessItem>();
        pkgNames = new ArrayList<String>();
        appInfos = new ArrayList<ProcessItem>();

    }


    /**
     * Resets the map, the name list and finishedCount before filling them. totalCount then equals
     * the number of input items, duplicates included.
     */
    private void loadAppInfos(List<ProcessItem> infos) {
        appInfoMap.clear();
        pkgNames.clear();
        finishedCount = 0;
        for (ProcessItem item : infos) {
            appInfoMap.put(item.packageName, item);
            pkgNames.add(item.packageName);
            appInfos.add(item);
        }
        setTotal(pkgNames.size());
    }

    /**
     * Returns silently when there is nothing to stop or no context, so neither the thread nor
     * killManager is created. If AppAccUtils refuses to start, the caller is told false on the
     * worker thread and the view is torn down 1500 ms later through handler.
     */
    private void startAccThread() {
        if(appInfos == null || appInfos.size() == 0 || context == null) {
            return;
        }
        killManager = new AppAccUtils(this.context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!startForceStop()) {
                    if(callback != null) {
                        callback.onAccFinish(false);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopFloatView();
                        }
                    }, 1500);
                }
            }
        }).start();
    }

    protected abstract void handleAppStopEnd(ProcessItem info);

    protected abstract void handleAppStopBegin(ProcessItem info);

    protected abstract void handleAppFail(ProcessItem item);

    private void setTotal(int total) {
        this.totalCount = total;
    }

    /**
     * Returns false when no killManager exists, which sends startAccThread into its failure path.
     */
    private boolean startForceStop() {
        if(killManager == null) {
            return false;
        }
        return killManager.startForceStop(this.pkgNames, this);
    }

    protected abstract void showProgressView();

    /**
     * callback and the map must be set before the worker thread starts, because listener events
     * read both. A stopped service or a null or empty list reports onAccFinish(false) at once and
     * shows nothing.
     */
    public final void start(List<ProcessItem> infos, AccJobDispatcher.AccJobCallback callback) {
        if(!AccessibilityServiceImpl.isServiceRunning()) {
            if(callback != null) {
                callback.onAccFinish(false);
            }
            return;
        }

        if(infos != null && infos.size() > 0) {
            this.callback = callback;
            loadAppInfos(infos);
            startAccThread();
            showProgressView();
        }else {
            if(callback != null) {
                callback.onAccFinish(false);
            }
        }
    }

    /**
     * Packages not in appInfoMap are dropped entirely, callback included. For known ones the
     * callback hears it on the calling thread, and the UI update is posted.
     */
    @Override
    public void onAppStopEnd(String pkg) {
        if(handler == null)
            return;
        ProcessItem item = appInfoMap.get(pkg);
        if(item == null) {
            return;
        }
        Log.d("ChargeAcc", "AbstractProgressWindow onAppStopEnd enter");
        if(callback != null) {
            callback.onAppStopEnd(pkg);
        }
        handler.obtainMessage(2, item).sendToTarget();
    }

    @Override
    public void onAppStopBegin(String pkg) {
        if(handler == null)
            return;

        ProcessItem item = appInfoMap.get(pkg);
        if(item == null) {
            return;
        }
        if(callback != null) {
            callback.onAppStopBegin(pkg);
        }

        handler.obtainMessage(1, item).sendToTarget();
    }

    public final void stopFloatView() {
        Log.d("ChargeAcc", "AbstractProgressWindow stopFloatView enter");
        doStopFloatView();
    }

    protected abstract void doStopFloatView();


    protected abstract void handleAppAccFinish(boolean finish);

    /**
     * Unlike the other listener methods, there is no null check or map lookup here. finish is
     * boxed to a Boolean that case 3 unboxes.
     */
    @Override
    public void onAccFinish(boolean finish) {
       handler.obtainMessage(3, finish).sendToTarget();
    }

    @Override
    public void onProgress(long progress, long total) {
        if(callback != null) {
            callback.onProgress(progress, total);
        }
    }

    /**
     * The callback is told before the map lookup, so an unknown package still reaches the caller
     * but never the UI.
     */
    @Override
    public void onAppFail(String pkg) {
        if(callback != null) {
            callback.onAppFail(pkg);
        }

        if(handler == null)
            return;
        ProcessItem item = appInfoMap.get(pkg);
        if(item == null) {
            return;
        }
        handler.obtainMessage(4, item).sendToTarget();
    }
}
