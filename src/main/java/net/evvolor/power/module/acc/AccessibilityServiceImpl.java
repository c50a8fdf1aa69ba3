package net.evvolor.power.module.acc;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility half of a force-stop run. Between action.start_accessibility and
 * action.stop_accessibility (both sent by AppAccUtils) it feeds each event to the processor that
 * EventProcessorFactory builds, and tells AppAccUtils by package broadcast when a details page is
 * being handled (action.accessibility.bridge_start), which window came to the front
 * (action.top.app.change) and that a button was not found (action.btn_no_find). Once the system
 * has connected it, it says so with action.accessibility_service_connect.
 */
public class AccessibilityServiceImpl extends AccessibilityService {

    /**
     * What a processor reports while it works on the Settings pages.
     */
    public interface EventCallback {
        /** A details page matched and its force-stop button is being clicked. */
        void onStart();

        /** The confirm dialog was handled. */
        void onEventEnd();

        /** A rule could not go on, e.g. its button was not on the page. */
        void onEventInterrupt();
    }

    /**
     * True from onServiceConnected to onDestroy; one service instance runs at a time.
     */
    private static boolean serviceRunning = false;

    private EventProcessor processor;
    private CharSequence eventClass;

    private final EventCallback eventCallback = new EventCallback() {
        @Override
        public void onStart() {
            ReceiverUtils.sendPackageBroadcast(AccessibilityServiceImpl.this,
                    new Intent("action.accessibility.bridge_start"));
        }

        @Override
        public void onEventEnd() {
            // PACKAGE_RESTARTED or AppAccUtils' timeout moves the run on.
        }

        @Override
        public void onEventInterrupt() {
            Intent notFound = new Intent("action.btn_no_find");
            notFound.putExtra("type", textOf(eventClass));
            ReceiverUtils.sendPackageBroadcast(AccessibilityServiceImpl.this, notFound);
        }
    };

    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ChargeAcc", "AccessibilityServiceImpl: " + intent.getAction());
            if ("action.start_accessibility".equals(intent.getAction())) {
                processor = EventProcessorFactory.create(AccessibilityServiceImpl.this,
                        intent.getIntExtra("accessibility_type", -1), eventCallback);
            } else if ("action.stop_accessibility".equals(intent.getAction())) {
                processor = null;
            }
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        serviceRunning = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.start_accessibility");
        filter.addAction("action.stop_accessibility");
        ReceiverUtils.registerPackageReceiver(this, controlReceiver, filter);
        ReceiverUtils.sendPackageBroadcast(this, new Intent("action.accessibility_service_connect"));
    }

    /**
     * Outside a run events are ignored. During a run each window that comes to the front is
     * reported before the event goes to the processor.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        EventProcessor current = processor;
        if (current == null) {
            return;
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            Intent topApp = new Intent("action.top.app.change");
            topApp.putExtra("curr_app_pkg", textOf(event.getPackageName()));
            topApp.putExtra("curr_app_cls", textOf(event.getClassName()));
            ReceiverUtils.sendPackageBroadcast(this, topApp);
        }
        eventClass = event.getClassName();
        current.processEvent(event);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceRunning) {
            unregisterReceiver(controlReceiver);
            serviceRunning = false;
        }
        processor = null;
    }

    private static String textOf(CharSequence text) {
        return text == null ? null : text.toString();
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * The run clicks through the pages from Android 4.1 on, as AppAccUtils requires.
     */
    public static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Whether the user switched the service on: the system's enabled-services setting names it.
     */
    public static boolean isServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        ComponentName self = new ComponentName(context, AccessibilityServiceImpl.class);
        for (String name : enabled.split(":")) {
            if (self.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1: connected and ready; 2: switched on but not connected yet; 0: switched off; -1: the
     * system is too old.
     */
    public static int getAccessibilityStatus(Context context) {
        if (!isSdkSupported()) {
            return -1;
        }
        if (serviceRunning) {
            return 1;
        }
        return isServiceEnabled(context) ? 2 : 0;
    }
}
