package net.evvolor.power.module.acc;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;

import net.evvolor.power.MainLooper;
import net.evvolor.power.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Test support: plays the system around the force-stop flow. It binds AccessibilityServiceImpl
 * through its binder as the system does, delivers window events whose content (nodes built by the
 * test) it serves through the service's connection, installs and runs apps, and force-stops them
 * with the broadcast the system sends.
 */
final class AccSystem {

    static final String SETTINGS = "com.android.settings";
    static final String DETAILS_PAGE = "com.android.settings.applications.InstalledAppDetailsTop";
    private static final int CONNECTION_ID = 7;
    /** Memory per pid, in KB, as the system reports it. */
    private static final Map<Integer, Integer> MEMORY = new HashMap<>();

    final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    private final List<AccessibilityNodeInfo> windowContent = new ArrayList<>();
    private ServiceController<AccessibilityServiceImpl> service;
    private IAccessibilityServiceClient client;

    AccSystem() {
        MEMORY.clear();
    }

    /** Memory of a process comes from MEMORY. */
    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                Integer kb = MEMORY.get(pids[i]);
                infos[i].dalvikPss = kb == null ? 0 : kb;
            }
            return infos;
        }
    }

    /** The system's side of the connection: searches the current window's nodes. */
    private class Connection extends IAccessibilityServiceConnection.Default {
        @Override
        public String[] findAccessibilityNodeInfosByText(int window, long node, String text, int id,
                IAccessibilityInteractionConnectionCallback callback, long thread) throws RemoteException {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (AccessibilityNodeInfo n : windowContent) {
                if (n.getText().toString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                    found.add(n);
                }
            }
            callback.setFindAccessibilityNodeInfosResult(found, id);
            return new String[]{SETTINGS};
        }

        @Override
        public String[] findAccessibilityNodeInfosByViewId(int window, long node, String viewId, int id,
                IAccessibilityInteractionConnectionCallback callback, long thread) throws RemoteException {
            List<AccessibilityNodeInfo> found = new ArrayList<>(windowContent);
            found.removeIf(n -> !viewId.equals(n.getViewIdResourceName()));
            callback.setFindAccessibilityNodeInfosResult(found, id);
            return new String[]{SETTINGS};
        }
    }

    /** The user switches the service on in the system's settings. */
    void enable() {
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.reader/.ReaderService:" + app.getPackageName() + "/" + AccessibilityServiceImpl.class.getName());
    }

    /** Binds the service and hands it its connection, as the system does for an enabled service. */
    void bind() throws RemoteException {
        service = Robolectric.buildService(AccessibilityServiceImpl.class).create();
        IBinder binder = service.get().onBind(new Intent(AccessibilityService.SERVICE_INTERFACE));
        client = IAccessibilityServiceClient.Stub.asInterface(binder);
        client.init(new Connection(), CONNECTION_ID, null);
        idle();
    }

    /** Lets the screen's last scan come back, closes the screen and unbinds the service. */
    void leave(ActivityController<AccActivity> screen) {
        if (screen != null) {
            MainLooper.await(screen.get().findViewById(R.id.kill)::isEnabled);
            screen.pause().stop().destroy();
        }
        unbind();
        idle();
    }

    void unbind() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** A window of pkg comes to the front; its content is the given nodes. */
    void showWindow(String pkg, String cls, AccessibilityNodeInfo... content) throws RemoteException {
        windowContent.clear();
        windowContent.addAll(Arrays.asList(content));
        AccessibilityNodeInfo root = new AccessibilityNodeInfo();
        root.setPackageName(pkg);
        root.setConnectionId(CONNECTION_ID);
        root.setSourceNodeId(AccessibilityNodeInfo.makeNodeId(1, AccessibilityNodeInfo.UNDEFINED_ITEM_ID), 3);
        root.setSealed(true);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        shadowOf(event).setSourceNode(root);
        client.onAccessibilityEvent(event, true);
        idle();
    }

    static AccessibilityNodeInfo button(String text, String viewId) {
        AccessibilityNodeInfo node = new AccessibilityNodeInfo();
        node.setPackageName(SETTINGS);
        node.setText(text);
        node.setViewIdResourceName(viewId);
        node.setEnabled(true);
        return node;
    }

    /** Installs an app and runs it in one process of memoryKb. */
    void runApp(String pkg, String label, int pid, int memoryKb) {
        install(pkg, label, 0);
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
        process.uid = Process.FIRST_APPLICATION_UID + pid;
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        processes.add(process);
        MEMORY.put(pid, memoryKb);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);
    }

    private void install(String pkg, String label, int flags) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.processName = pkg;
        info.nonLocalizedLabel = label;
        info.flags = flags;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    /** The system stops the app and says so. */
    void forceStopped(String pkg, String label) {
        install(pkg, label, ApplicationInfo.FLAG_STOPPED);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_RESTARTED, Uri.fromParts("package", pkg, null)));
        idle();
    }

    /** The next activity started from anywhere in the app, waiting for worker threads. */
    Intent nextStarted() {
        Intent[] next = new Intent[1];
        MainLooper.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
