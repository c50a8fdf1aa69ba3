/*
 * Tests the force-stop run from start to end. AccSystem binds the service, runs one app and plays
 * the Settings windows, and the service is expected to click the force-stop and confirm buttons. A
 * Recorder captures the AccJobDispatcher callbacks in the order they arrive. startRun starts a run
 * directly through AccJobDispatcher.dispatch with overlay permission denied. The first test
 * instead goes through AccActivity's start button with overlay permission granted and checks the
 * overlay. The other tests cover the timeout, finding the button by view id, skipping a disabled
 * button, and the user leaving for another app.
 */
package net.evvolor.power.module.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import net.evvolor.power.MainLooper;
import net.evvolor.power.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The run over the Settings pages, and the branches it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccSystem.MemoryShadow.class)
public class ForceStopRunTest {

    /**
     * The single running app in every test.
     */
    private static final String MUSIC = "com.example.music";

    private final AccSystem system = new AccSystem();
    /**
     * Set only by the first test; in the others it stays null and AccSystem.leave skips it.
     */
    private ActivityController<AccActivity> screen;

    @After
    public void leave() {
        system.leave(screen);
    }

    /** The callback's calls in order, from whatever thread. */
    private static class Recorder implements AccJobDispatcher.AccJobCallback {
        /**
         * Each callback appends one entry, so the list order is the order of the calls.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        public void onAppStopBegin(String pkg) { calls.add("begin " + pkg); }
        public void onAppStopEnd(String pkg) { calls.add("end " + pkg); }
        public void onAppFail(String pkg) { calls.add("fail " + pkg); }
        /**
         * Recorded as "finished/total", for example "1/1" once the only app is done.
         */
        public void onProgress(long finished, long total) { calls.add(finished + "/" + total); }
        public void onAccFinish(boolean finished) { calls.add("finish " + finished); }
    }

    /** The run over one running app, started the way AccActivity starts it. */
    private Recorder startRun() throws Exception {
        system.bind();
        system.runApp(MUSIC, "音乐", 2001, 2048);
        // The runs started here have no overlay permission, unlike the first test.
        ShadowSettings.setCanDrawOverlays(false);
        ProcessItem item = new ProcessItem();
        item.packageName = MUSIC;
        item.selected = true;
        Recorder recorder = new Recorder();
        // A single ticked item, the same shape AccActivity passes.
        AccJobDispatcher.dispatch(system.app, Collections.singletonList(item), recorder);
        // The dispatcher may start activities from a worker thread, so nextStarted waits for it.
        // The first start carries the action "action.start_activity".
        Intent bridge = system.nextStarted();
        assertEquals("action.start_activity", bridge.getAction());
        return recorder;
    }

    @Test
    public void runForceStopsTheTickedAppOnItsSettingsPageAndReturnsToTheApp() throws Exception {
        system.bind();
        system.runApp(MUSIC, "音乐", 2001, 2048);
        // The overlay is allowed here so that its views can be checked after the run.
        ShadowSettings.setCanDrawOverlays(true);
        screen = Robolectric.buildActivity(AccActivity.class).setup();
        AccActivity acc = screen.get();
        // The scan must finish before the start button does anything.
        MainLooper.await(acc.findViewById(R.id.kill)::isEnabled);
        acc.findViewById(R.id.kill).performClick();

        // AppAccUtils opens the app's App-info page through the bridge.
        Intent toBridge = system.nextStarted();
        assertEquals(AppSettingLaunchActivity.class.getName(), toBridge.getComponent().getClassName());
        // Built from that intent, the bridge activity forwards to the application-details settings
        // for "package:" plus MUSIC.
        ActivityController<AppSettingLaunchActivity> bridge =
                Robolectric.buildActivity(AppSettingLaunchActivity.class, toBridge).setup();
        Intent details = shadowOf(bridge.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + MUSIC, details.getDataString());

        // The page as the service sees it: Force stop, then the confirm dialog.
        AccessibilityNodeInfo forceStop = AccSystem.button("强行停止", "com.android.settings:id/button2");
        // showWindow makes this node the window content and sends a window-state-changed event for
        // the details page. The service finds the button by its text and clicks it exactly once.
        system.showWindow(AccSystem.SETTINGS, AccSystem.DETAILS_PAGE, forceStop);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(forceStop).getPerformedActions());
        AccessibilityNodeInfo ok = AccSystem.button("确定", "android:id/button1");
        // The confirm dialog arrives as its own window event; its OK button must get exactly one
        // click.
        system.showWindow(AccSystem.SETTINGS, "android.app.AlertDialog", ok);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).getPerformedActions());
        // The app is reinstalled with FLAG_STOPPED and ACTION_PACKAGE_RESTARTED is broadcast,
        // which completes this app's step.
        system.forceStopped(MUSIC, "音乐");

        // The end: the bridge clears the pages and closes, the app says what was done.
        Intent reset = system.nextStarted();
        // The bridge gets "reset"; delivered with newIntent, it finishes.
        assertEquals("reset", reset.getAction());
        bridge.newIntent(reset);
        assertTrue(bridge.get().isFinishing());
        // The toast counts 1 stopped app.
        MainLooper.await(() -> acc.getString(R.string.acc_finished, 1).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppAccUtils.isRunning());

        // The overlay showed the app, the count and the memory freed (from zero), then goes.
        ShadowWindowManagerImpl windows = Shadow.extract(system.app.getSystemService(Context.WINDOW_SERVICE));
        // Scans every view in the window manager and takes the one holding chared_num as the
        // overlay; if there are several, the last one wins.
        View overlay = null;
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.chared_num) != null) {
                overlay = view;
            }
        }
        assertEquals("音乐", ((TextView) overlay.findViewById(R.id.app_label)).getText().toString());
        assertEquals("1 /1", ((TextView) overlay.findViewById(R.id.rate_text)).getText().toString());
        // Memory freed is the app's 2048 KB, shown as "2.00MB".
        assertEquals("2.00MB", ((TextView) overlay.findViewById(R.id.chared_num)).getText().toString());
        int minutes = Integer.parseInt(((TextView) overlay.findViewById(R.id.launched_num)).getText().toString());
        // The value shown must lie between 5 and 15 inclusive.
        assertTrue(minutes >= 5 && minutes <= 15);
        // After 1.5 s of looper time the overlay has been removed from the window manager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(windows.getViews().contains(overlay));
    }

    @Test
    public void appThatOutlivesTheTimeoutIsReportedFailedOnceAndTheRunEnds() throws Exception {
        // startRun returns once the app's page is opening, so only "begin" has been recorded.
        Recorder recorder = startRun();
        assertEquals(Collections.singletonList("begin " + MUSIC), recorder.calls);

        // 5 s after its page opened the app still runs. The list is done, so the run counts as
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AccConstants.TIMEOUT_MS));
        MainLooper.await(() -> recorder.calls.contains("finish true"));
        // The app is reported as failed once, with no "end" entry, and then progress 1/1. The list
        // is exhausted, so the run finishes with true.
        assertEquals(Arrays.asList("begin " + MUSIC, "fail " + MUSIC, "1/1", "finish true"), recorder.calls);
        assertFalse(AppAccUtils.isRunning());
    }

    @Test
    public void buttonWithAnUnknownTextIsFoundByItsViewIdAndADisabledOneIsNotClicked() throws Exception {
        Recorder recorder = startRun();
        // "Stop now" matches no expected label, so the click can only come from the search by view
        // id, force_stop.
        AccessibilityNodeInfo byId = AccSystem.button("Stop now", "com.android.settings:id/force_stop");
        system.showWindow(AccSystem.SETTINGS, AccSystem.DETAILS_PAGE, byId);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(byId).getPerformedActions());
        AccessibilityNodeInfo disabled = AccSystem.button("强行停止", "com.android.settings:id/button2");
        disabled.setEnabled(false);
        // The same page shown again with a disabled button must produce no action.
        system.showWindow(AccSystem.SETTINGS, AccSystem.DETAILS_PAGE, disabled);
        assertTrue(shadowOf(disabled).getPerformedActions().isEmpty());
        system.forceStopped(MUSIC, "音乐");
        // The stop broadcast still ends the run as finished.
        MainLooper.await(() -> recorder.calls.contains("finish true"));
    }

    @Test
    public void anotherAppComingToTheFrontEndsTheRun() throws Exception {
        Recorder recorder = startRun();
        system.showWindow(AccSystem.SETTINGS, AccSystem.DETAILS_PAGE,
                AccSystem.button("强行停止", "com.android.settings:id/button2"));
        // The user leaves for the home screen.
        system.showWindow("com.example.launcher", "com.example.launcher.Home");
        // A window from another package ends the run with false, and the bridge is still sent
        // "reset".
        MainLooper.await(() -> recorder.calls.contains("finish false"));
        assertEquals("reset", system.nextStarted().getAction());
    }
}
