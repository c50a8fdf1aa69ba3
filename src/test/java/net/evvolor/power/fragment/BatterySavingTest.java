/*
 * Robolectric tests of BatterySavingActivity, opened by clicking the booster card on home through
 * the shared BatteryScreens helper. Where accessibility is unsupported, the kill button queues one
 * run that writes its stages into the status line, kills background clients and re-enables the
 * button. Where it is supported, the button or an already connected accessibility service leads to
 * AccActivity instead. One test checks that CircleProgress turns fully at its max. The helper's
 * screens and any service a test built are closed after each test.
 */
package net.evvolor.power.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.evvolor.power.BatteryScreens;
import net.evvolor.power.R;
import net.evvolor.power.activity.BatterySavingActivity;
import net.evvolor.power.module.acc.AccActivity;
import net.evvolor.power.module.acc.AccessibilityServiceImpl;
import net.evvolor.power.module.lucky.LuckyActivity;
import net.evvolor.power.view.CircleProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The battery saver (memory boost) opened from the home card.
 */
@RunWith(RobolectricTestRunner.class)
public class BatterySavingTest {

    private final BatteryScreens screens = new BatteryScreens();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built only by the test that connects the service; the others leave it null.
     */
    private ServiceController<AccessibilityServiceImpl> service;

    @After
    public void leave() {
        screens.close();
        if (service != null) {
            service.destroy();
        }
    }

    private BatterySavingActivity open() {
        screens.home();
        return screens.open(R.id.ll_booster, BatterySavingActivity.class);
    }

    /**
     * Takes the next started activity off the queue and returns its class name, or null when
     * nothing was started.
     */
    private static String startedClass(android.app.Activity activity) {
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void killButtonRunsTheStagesWhereAccessibilityIsUnsupported() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.example.client", "com.example.client.SyncService");
        // One running service, whose package the saver is expected to stop during its run.
        shadowOf(am).setServices(Collections.singletonList(running));

        BatterySavingActivity saver = open();
        // Opening alone starts nothing while no accessibility service is connected.
        assertNull(startedClass(saver));
        TextView state = saver.findViewById(R.id.state);
        Button button = saver.findViewById(R.id.action_btn);
        List<String> shown = new ArrayList<>();
        state.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // Only a change from the previous label is recorded, so a label repeated straight
                // away counts once, while stages[2], shown again after stages[3], is recorded
                // twice.
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString())) {
                    shown.add(s.toString());
                }
            }
        });

        // The app's minSdk keeps the accessibility path supported; a system below 4.1 is simulated
        // for the tap only.
        int sdk = Build.VERSION.SDK_INT;
        // API 15 is below 4.1 (API 16); the value is restored in finally, so the queued run later
        // executes under the real SDK_INT.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
        try {
            button.performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Nothing started means the unsupported path was taken: the button is disabled and the run
        // is queued.
        assertNull(startedClass(saver));
        assertFalse(button.isEnabled());
        assertEquals(saver.getString(R.string.action_kill), button.getText().toString());
        // The status line stays shown while the stages are written into it.
        assertEquals(View.VISIBLE, state.getVisibility());

        // The whole queued run executes here, writing every stage in order.
        screens.runNextTask();
        String[] stages = saver.getResources().getStringArray(R.array.state_process);
        assertEquals(Arrays.asList(stages[0], stages[1], stages[2], stages[3], stages[2], stages[4],
                stages[5], stages[6], saver.getString(R.string.action_finished)), shown);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertTrue(button.isEnabled());
        assertEquals(saver.getString(R.string.action_ready_kill), button.getText().toString());
        // At 66 the background tasks' clients are stopped.
        assertEquals("com.example.client", shadowOf(am).getBackgroundPackage());

        saver.findViewById(R.id.lucky_view).performClick();
        assertEquals(LuckyActivity.class.getName(), startedClass(saver));
    }

    @Test
    public void progressCircleReachesAFullTurnAtItsMax() {
        CircleProgress circle = new CircleProgress(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cp_max, "50").build());
        circle.setProgressWithOutAnim(50);
        // A max of 50 and progress 50 give 50 / 50 × 360 = 360 degrees.
        assertEquals(360f, (float) ReflectionHelpers.getField(circle, "targetAngle"), 0f);
    }

    @Test
    public void killButtonOpensAccActivityWhereAccessibilityIsSupported() {
        BatterySavingActivity saver = open();
        saver.findViewById(R.id.action_btn).performClick();
        assertEquals(AccActivity.class.getName(), startedClass(saver));
        // The supported path leaves no run queued.
        assertEquals(0, screens.pendingTasks());
    }

    @Test
    public void connectedAccessibilityServiceSendsTheSaverStraightToAccActivity() {
        // create() builds the service without the system binding it.
        service = Robolectric.buildService(AccessibilityServiceImpl.class).create();
        // What the system calls once it has bound the enabled service.
        ReflectionHelpers.callInstanceMethod(service.get(), "onServiceConnected");
        // The status reads 1 once onServiceConnected has run.
        assertEquals(1, AccessibilityServiceImpl.getAccessibilityStatus(app));

        BatterySavingActivity saver = open();
        // Just opening the saver now starts AccActivity, with no click.
        assertEquals(AccActivity.class.getName(), startedClass(saver));
    }
}
