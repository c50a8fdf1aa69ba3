/*
 * Drives a batch force-stop of packages through the system app-details screen. startForceStop
 * records the batch, and startAcc checks that the accessibility service is enabled, broadcasts a
 * start request, registers receivers and posts the first stop. forceStopNext runs on a new thread,
 * skips packages that are already stopped, arms a timeout and opens the details screen for the
 * head of packageList. A PACKAGE_RESTARTED broadcast or the timeout reaches onAppStopped, which
 * removes the head and reports to the listener. finishForceStop ends the batch when the list is
 * empty, when the settings app stops, or when a watcher thread sees a foreign app on top.
 */
package net.evvolor.power.module.acc;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.evvolor.power.util.ChangeLogger;

import org.json.JSONObject;

public class AppAccUtils {
    private ActivityManager activityManager;
    private SuperAccStopReceiver stopReceiver = new SuperAccStopReceiver();
    private SuperAccMessageReceiver messageReceiver = new SuperAccMessageReceiver();
    private TopAppChangeReceiver topAppReceiver = new TopAppChangeReceiver();
    private Context appContext;
    private List<String> packageList = new ArrayList<>();
    private final HashSet<String> whiteList = new HashSet<String>();
    private TopActivityWatcher topActivityWatcher = null;
    private long initTime = 0;

    /*curr running task*/
    private String currentPackage = "";

    /**
     * scheduleTimeout creates this on the main looper on first use, so timeoutTask runs on the
     * main thread; release removes the task and drops the handler.
     */
    Handler handler = null;

    /**
     * Fires AccConstants.TIMEOUT_MS after the last scheduleTimeout. The stop counts as a timeout
     * only if the batch is still running and the same package is still at the head, so a package
     * already removed by a PACKAGE_RESTARTED broadcast is not counted.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d("ChargeAcc", "AppAccUtils: setStopAppTimeOut postDelayed enter");
            if (packageList.size() <= 0) {
                return;
            }

            if (running && currentPackage.equals(packageList.get(0))) {
                Log.d("ChargeAcc", "AppAccUtils: setStopAppTimeOut timeout");
                timeoutCount++;
                onAppStopped(packageList.get(0));
            }
        }
    };

    private String topPkgName = "";

    private String topClsName = "";

    /**
     * Static, so every instance shares it: startForceStop refuses a new batch while any batch
     * runs, and finishForceStop returns early once it is false.
     */
    private static boolean running;
    /**
     * Batch size captured at start; progress is reported as totalCount minus the packages still
     * queued.
     */
    private int totalCount = 0;
    private int successCount = 0;
    private int timeoutCount = 0;
    private int messageCount = 0;
    private long startTime;
    private Locale locale;

    private AppAccListener listener = null;

    //////////////////////////////////////////
    // Methods
    public AppAccUtils(Context context) {
        // Only the application context is kept, so receivers, activities and broadcasts are tied
        // to the process rather than to a caller's activity.
        appContext = context.getApplicationContext();
        initWhiteList();
    }

    private void initAcc() {
        Log.d("ChargeAcc", "AppAccUtils: ****** stop enter initAppAcc enter");
        activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        running = true;
        initTime = System.currentTimeMillis();
        registerReceivers();
    }

    /**
     * Wraps the details-screen intent as an extra of AppSettingLaunchActivity;
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Intent buildAppSettingIntent(String pkgName) {
        return new Intent(appContext, AppSettingLaunchActivity.class)
                .setAction("action.start_activity")
                .putExtra("action.start_activity_extra", buildAppDetailsIntent(pkgName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void registerReceivers() {
        Log.d("ChargeAcc", "AppAccUtils: initReceiver enter");
        IntentFilter stopFilter = new IntentFilter();
        // PACKAGE_RESTARTED is sent when a package's processes have been killed; the filter needs
        // the package data scheme to match intents whose data is a package URI.
        stopFilter.addAction("android.intent.action.PACKAGE_RESTARTED");
        stopFilter.addDataScheme("package");
        ReceiverUtils.registerReceiver(appContext, stopReceiver, stopFilter);

        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction("action.btn_no_find");
        messageFilter.addAction("action.accessibility.bridge_start");

        // Both internal receivers use registerPackageReceiver, which keeps them unexported on
        // Android 13 and later.
        ReceiverUtils.registerPackageReceiver(appContext, messageReceiver, messageFilter);

        IntentFilter topAppFilter = new IntentFilter();
        topAppFilter.addAction("action.top.app.change");

        ReceiverUtils.registerPackageReceiver(appContext, topAppReceiver, topAppFilter);
    }

    private static Intent buildAppDetailsIntent(String pkgName) {
        // NO_HISTORY keeps the details screen out of the back stack once it is left, and
        // NO_ANIMATION avoids the transition.
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.fromParts("package", pkgName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Synchronized with forceStopNext because the receiver and the timeout call this on the main
     * thread while forceStopNext runs on worker threads, and both read and remove the head of
     * packageList.
     */
    private synchronized void onAppStopped(String inPkgName) {
        Log.d("ChargeAcc", "AppAccUtils: onAppStopReceive pkgName:" + inPkgName);
        // A stop of the settings package itself ends the whole batch.
        if (AccessibilityUtils.isSettingsPackage(appContext, inPkgName)) {
            Log.d("ChargeAcc", "AppAccUtils: onAppStopReceive Setting App Stopped");
            finishForceStop();
            return;
        }

        // Broadcasts for any package other than the current head are ignored, including restarts
        // of unrelated packages.
        if (packageList.isEmpty() || !packageList.get(0).equals(inPkgName)) {
            Log.d("ChargeAcc", "AppAccUtils: onAppStopReceive packageList is null or package is not equal");
            return;
        }

        try {
            // The head is removed before the running check, so a package that stays running is
            // reported as failed and is not retried; the postForceStop that follows moves on to
            // the next package.
            packageList.remove(inPkgName);
            if (isAppRunning(appContext, inPkgName)) {
                Log.d("ChargeAcc", "AppAccUtils: onAppStopReceive package is still running");
                if (listener != null) {
                    listener.onAppFail(inPkgName);
                    // Example: with totalCount 5 and four packages left, progress is reported as 1
                    // of 5.
                    listener.onProgress(totalCount - packageList.size(), totalCount);
                }

                // Try again and again
                postForceStop();
                return;
            }
            // The success count and callbacks happen only while a listener is set, and this path
            // does not post the next stop itself.
            if (listener != null) {
                successCount += 1;
                listener.onAppStopEnd(inPkgName);
                listener.onProgress(totalCount - packageList.size(), totalCount);
            }

            if (packageList.isEmpty() && listener == null) {
                Log.d("ChargeAcc", "AppAccUtils: onAppStopReceive All Done");
                finishForceStop();
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    private void reportMessage(Context context, Intent intent) {
        String curPkg = "";
        if (packageList.size() > 0) {
            curPkg = packageList.get(0);
        }

        Log.d("ChargeAcc", "AppAccUtils: SuperAccMessageRecever package:" + curPkg);
        messageCount++;

        JSONObject status = new JSONObject();
        try {
            status.put("sdk", "" + Build.VERSION.SDK_INT);
            status.put("rom", "" + Build.DISPLAY);
            status.put("time", "" + startTime);
            if (locale != null) {
                status.put("language", locale.getLanguage() + "," + locale.getCountry());
            } else {
                status.put("language", "");
            }
            status.put("package", curPkg);
            status.put("type", intent.getStringExtra("type"));
        } catch (Exception ex) {
            Log.w("ChargeAcc", "JSONObject status exp:" + ex.getMessage());
        }
    }

    private class SuperAccStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ChargeAcc", "AppAccUtils: SuperAccStopRecever action:" + intent.getAction());
            if (!intent.getAction().equals("android.intent.action.PACKAGE_RESTARTED")) {
                return;
            }

            Uri localUri = intent.getData();
            if (localUri == null) {
                Log.d("ChargeAcc", "AppAccUtils: SuperAccStopRecever localUri is null");
                return;
            }

            // For a package:name URI, the scheme-specific part is the package name.
            String pkgName = localUri.getSchemeSpecificPart();
            onAppStopped(pkgName);
        }
    }

    private class SuperAccMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ChargeAcc", "AppAccUtils: SuperAccMessageRecever action:" + intent.getAction());
            // The bridge-start broadcast starts the top-app watcher; the no-button broadcast is
            // counted and recorded.
            if (intent.getAction().equals("action.accessibility.bridge_start")) {
                startTopWatcher();
                return;
            }
            if (intent.getAction().equals("action.btn_no_find")) {
                reportMessage(context, intent);
                return;
            }
        }
    }

    private class TopAppChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ChargeAcc", "AppAccUtils: TopAppChangeReceiver action:" + intent.getAction());
            if (intent.getAction().equals("action.top.app.change")) {
                topPkgName = intent.getStringExtra("curr_app_pkg");
                topClsName = intent.getStringExtra("curr_app_cls");
            }
        }
    }

    /**
     * Order matters: the accessibility service is asked to start and receivers are registered
     * before the first stop is posted, so the receivers are in place before the first details
     * screen opens.
     */
    private boolean startAcc(List<String> inPackageList) {
        Log.d("ChargeAcc", "AppAccUtils: ****************** startAppAcc enter");

        // Clears running so a failed start does not block the next startForceStop.
        if (!isAccServiceEnabled()) {
            running = false;
            return false;
        }

        // Keeps the caller's list itself, not a copy, and removes entries from it as packages
        // finish.
        packageList = inPackageList;
        Log.d("ChargeAcc", "AppAccUtils: ****************** startAppAcc enter startAppAcc count:" + packageList.size());

        startAccessibility();
        initAcc();

        postForceStop();
        return true;
    }

    /**
     * Requires Android 4.1 or later; status values 0 and 2 from
     * AccessibilityServiceImpl.getAccessibilityStatus count as not enabled.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean isAccServiceEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.d("ChargeAcc", "AppAccUtils: doStartAppSettingByPkg Automated available on Android 4.1+.");
            return false;
        }

        // check service enabed
        int accState = AccessibilityServiceImpl.getAccessibilityStatus(appContext);
        if (accState == 0 || accState == 2) {
            Log.d("ChargeAcc", "AppAccUtils: doStartAppSettingByPkg \u8bf7\u5148\u6253\u5f00\u81ea\u52a8\u4ee3\u7406\u529f\u80fd");
            return false;
        }

        return true;
    }

    private void updateStopProgress(int total) {
        if (packageList.size() > 0) {

        }
    }

    /**
     * Reports whether the foreground package is this app or the details package. Before Android
     * 5.1 it asks ProcessScanner.getTopPackage; from 5.1 it uses topPkgName from the top-app
     * broadcast. An empty or missing top package counts as allowed.
     */
    private boolean isTopActivityAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            String pkgName = ProcessScanner.getTopPackage((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE));
            if (TextUtils.isEmpty(pkgName)) {
                return true;
            }

            if (whiteList.contains(pkgName)) {
                return true;
            }

            ChangeLogger.logDebug("ChargeAcc", "AppAccUtils: checkTopActivity pkgName:" + pkgName);
            return false;
        }

        ChangeLogger.logDebug("ChargeAcc", "AppAccUtils: checkTopActivity current top pkgName:" + topPkgName);
        if (TextUtils.isEmpty(topPkgName)) {
            return true;
        }

        return whiteList.contains(topPkgName);
    }

    /**
     * CLEAR_TOP with NEW_TASK brings AppSettingLaunchActivity forward with the reset action and
     * clears activities above it in its task.
     */
    private void startResetActivity() {
        appContext.startActivity(new Intent(appContext, AppSettingLaunchActivity.class)
                        .setAction("reset")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );
    }

    private void stopAccessibility() {
        Intent stopService = new Intent();
        stopService.setAction("action.stop_accessibility");
        ReceiverUtils.sendPackageBroadcast(appContext, stopService);
    }

    private void startAccessibility() {
        Intent startService = new Intent();
        startService.setAction("action.start_accessibility");
        // Type 0 is the force-stop type that EventProcessorFactory.create accepts.
        startService.putExtra("accessibility_type", 0);
        ReceiverUtils.sendPackageBroadcast(appContext, startService);
    }

    // Releases the receivers, the top activity watcher and the timeout handler
    private void release() {
        Log.d("ChargeAcc", "AppAccUtils: finish enter");
        try {
            if (stopReceiver != null) {
                appContext.unregisterReceiver(stopReceiver);
            }

            if (messageReceiver != null) {
                appContext.unregisterReceiver(messageReceiver);
            }

            if (topAppReceiver != null) {
                appContext.unregisterReceiver(topAppReceiver);
            }

            if (topActivityWatcher != null) {
                topActivityWatcher.running = false;
                topActivityWatcher = null;
            }

            if (handler != null) {
                handler.removeCallbacks(timeoutTask);
                handler = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when the package is installed and its FLAG_STOPPED bit is clear; an unknown
     * package or a mismatched name gives false.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (!info.packageName.equals(packageName)){
                info = null;
            } else if ((info != null) && ((info.flags & ApplicationInfo.FLAG_STOPPED) != 0)){
                info = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (info != null){
            return true;
        }

        return false;
    }

    /**
     * Handles the head of packageList. It finishes the batch when nothing is left and drops and
     * skips a package that is already stopped. Otherwise it arms the timeout, notifies the
     * listener and opens the details screen through AppSettingLaunchActivity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private synchronized void forceStopNext() {
        Log.d("ChargeAcc", "AppAccUtils: ************************############# forceStopApp A App again and again");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.d("ChargeAcc", "AppAccUtils: forceStopApp Automated available on Android 4.1+.");
            finishForceStop();
            return;
        }

        if (packageList.size() == 0) {
            Log.d("ChargeAcc", "AppAccUtils: forceStopApp All Done");
            finishForceStop();
            return;
        }

        String currPackage = packageList.get(0);
        if (!isAppRunning(appContext, currPackage)) {
            Log.d("ChargeAcc", "AppAccUtils: forceStopApp packName:" + currPackage + " Not run ******** enter next stop action");
            // Each skip posts a new thread, so a run of stopped packages is walked one thread at a
            // time.
            packageList.remove(0);
            // Start next
            postForceStop();
            return;
        }

        Log.d("ChargeAcc", "AppAccUtils: ******************* forceStopApp current package:" + currPackage);

        // A batch already ended by finishForceStop, for example by the watcher, stops here instead
        // of opening another screen.
        if (!running) {
            Log.d("ChargeAcc", "AppAccUtils: forceStopApp mIsForceStopRunning is false");
            finishForceStop();
            return;
        }

        // Add time out task
        scheduleTimeout();
        if (listener != null) {
            listener.onAppStopBegin(currPackage);
        }
        // The timeout is armed before the screen opens, so a stop that never completes still
        // reaches onAppStopped.
        appContext.startActivity(buildAppSettingIntent(currPackage));
    }

    public static boolean isRunning() {
        return running;
    }

    private int getStopTimeout() {
        return AccConstants.TIMEOUT_MS;
    }

    /**
     * Records the head package for timeoutTask and replaces any pending timeout, so at most one is
     * outstanding.
     */
    private void scheduleTimeout() {
        if (packageList.size() > 0) {
            currentPackage = packageList.get(0);
        }

        if (handler == null) {
            handler = new Handler(appContext.getMainLooper());
        } else {
            handler.removeCallbacks(timeoutTask);
        }

        handler.postDelayed(timeoutTask, getStopTimeout());
    }

    //////////////////////////////////////////
    // define the interface of force stop listener
    public interface AppAccListener {
        void onAppStopBegin(String packageName);
        void onAppStopEnd(String packageName);
        void onAppFail(String packageName);
        void onProgress(long finished, long total);
        void onAccFinish(boolean finished);
    }

    private void startTopWatcher() {
        // A new watcher is made only when none exists or the last one has stopped, so repeated
        // bridge-start broadcasts do not stack threads.
        if (topActivityWatcher == null || !topActivityWatcher.running) {
            topActivityWatcher = null;
            topActivityWatcher = new TopActivityWatcher();
            topActivityWatcher.start();
        }
    }

    /**
     * Polls every 500 ms and ends the batch when an app outside the whitelist is on top; release
     * stops it through its running flag, which is seen on the next loop.
     */
    private class TopActivityWatcher extends Thread {

        public boolean running = false;
        public TopActivityWatcher() {

            running = true;
        }

        @Override
        public void run() {
            while(running) {
                try {
                    if (!isTopActivityAllowed()) {
                        finishForceStop();
                        break;
                    }

                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            super.run();
        }

    }

    private void initWhiteList() {
        whiteList.clear();
        whiteList.add(appContext.getPackageName());
        whiteList.add(AccessibilityUtils.getDetailsPackageName(appContext));
        Log.d("ChargeAcc", "AppAccUtils: initActivityWhilteList: " + appContext.getPackageName() + ", " + AccessibilityUtils.getDetailsPackageName(appContext));
    }
    //////////////////////////////////////////
    // public methods
    public boolean startForceStop(List<String> packageList, AppAccListener inListener) {
        Log.d("ChargeAcc", "AppAccUtils: ******************* startAppAcc packagelist count:" + packageList.size() + " *********************************");
        // Cant start more
        if (running) {
            return false;
        }
        running = true;
        startTime = System.currentTimeMillis();

        totalCount = packageList.size();
        listener = inListener;
        timeoutCount = 0;
        successCount = 0;
        messageCount = 0;

        locale = appContext.getResources().getConfiguration().locale;
        return startAcc(packageList);
    }

    public void postForceStop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                forceStopNext();
            }
        }).start();

    }

    /**
     * Ends the batch once; the running check makes later calls from the timeout, receivers or
     * watcher return early. It brings back AppSettingLaunchActivity, asks the accessibility
     * service to stop, tells the listener whether every package was handled, then releases
     * receivers, watcher and timeout.
     */
    public void finishForceStop() {
        try {
            Log.d("ChargeAcc", "AppAccUtils: ******************************finishForceStopApp mPackageList:" + packageList.size());
            if (!running) {
                return;
            }
            running = false;
            // Start self-written Activity
            startResetActivity();
            stopAccessibility();

            if(listener != null) {
                // The flag is true only when packageList is empty; the listener is dropped so no
                // callback follows the finish.
                listener.onAccFinish(packageList.size() == 0);
                listener = null;
            }

            updateStopProgress(successCount);
            release();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

    }
}
