/*
 * Tests LuckyActivity's wheel, its offline help row and its permission request. The spin test
 * drives LuckyPanView from the main looper alone, feeding alignToTarget the angles the drawing
 * loop would give. The wheel must go on spinning for a sector other than the one picked and stop
 * on the picked one. The offline test clears the active network and registers an activity for
 * ACTION_SETTINGS so that the help row's intent resolves.
 */
package net.evvolor.power.module.lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import net.evvolor.power.R;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.view.LuckyPanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The lucky wheel. Robolectric gives the SurfaceView no canvas, so the test stands in for the drawing
 * thread: once the spin has slowed to its last speed it hands the wheel's angle to alignToTarget,
 * as drawFrame does each frame.
 */
@RunWith(RobolectricTestRunner.class)
public class LuckyActivityTest {

    /** Wheel angles that put the middle of sector 5, or of sector 2, under 12 o'clock. */
    private static final float SECTOR_5 = 300f;
    /**
     * SECTOR_2 is the wrong sector that must not stop the wheel; SECTOR_5 is expected to stop it.
     */
    private static final float SECTOR_2 = 120f;

    /**
     * Advances the main looper's clock by the given milliseconds and runs every task due in that
     * span.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startSpinsQueuesASecondTapAndStopsOnThePickedSector() {
        LuckyActivity lucky = Robolectric.buildActivity(LuckyActivity.class).setup().get();
        LuckyPanView pan = lucky.findViewById(R.id.lucky_pan);
        View start = lucky.findViewById(R.id.start_btn);
        // With a network present, the help row starts hidden.
        assertEquals(View.GONE, lucky.findViewById(R.id.ll_help).getVisibility());

        start.performClick();
        idleFor(100);
        // 100 ms after the tap, the spin has started.
        assertTrue(pan.isSpinning());
        // A second tap while spinning does not restart the wheel; it only shows the queue toast.
        start.performClick();
        assertEquals("正在抽奖排队...", ShadowToast.getTextOfLatestToast());

        // 7000 ms lets the spin slow to its last speed. Only from then on does alignToTarget stop
        // anything.
        idleFor(7000);
        pan.alignToTarget(SECTOR_2);
        idleFor(100);
        assertTrue("another sector does not stop the wheel", pan.isSpinning());

        pan.alignToTarget(SECTOR_5);
        idleFor(100);
        assertFalse(pan.isSpinning());
        // Stopping on the picked sector shows the lucky_tip toast.
        assertEquals(lucky.getString(R.string.lucky_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineTheHelpShowsAndOpensTheSystemSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the activity treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ComponentName settingsApp = new ComponentName("com.android.settings", "com.android.settings.Settings");
        // Registers a settings activity with an ACTION_SETTINGS filter so that an intent for that
        // action resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(settingsApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(settingsApp, new IntentFilter(Settings.ACTION_SETTINGS));

        LuckyActivity lucky = Robolectric.buildActivity(LuckyActivity.class).setup().get();
        View help = lucky.findViewById(R.id.ll_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        lucky.findViewById(R.id.start_btn).performClick();
        // While offline, the start button does not spin the wheel.
        assertFalse(((LuckyPanView) lucky.findViewById(R.id.lucky_pan)).isSpinning());

        help.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(lucky).getNextStartedActivity().getAction());
    }

    @Test
    public void asksForLocationAndPhoneStateOnlyOnceTheUserHasAgreed() {
        // Before the user has agreed, creating the activity requests no permission at all.
        assertNull(shadowOf(Robolectric.buildActivity(LuckyActivity.class).setup().get())
                .getLastRequestedPermission());

        // The agreement is stored in PowerPrefs. A second activity built afterwards requests both
        // permissions in a single call, coarse location first.
        PowerPrefs.setUserAgree(RuntimeEnvironment.getApplication(), true);
        ShadowActivity.PermissionsRequest request =
                shadowOf(Robolectric.buildActivity(LuckyActivity.class).setup().get()).getLastRequestedPermission();
        assertEquals(0x10, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(request.requestedPermissions));
    }
}
