/*
 * Robolectric tests of the process-list screen, run against the simulated system in AccSystem,
 * whose MemoryShadow reports memory for each pid. Each test stages running apps through the
 * AccSystem field and opens the screen with open(), which waits until the start button is enabled,
 * meaning the scan has come back. The tests then check the list rows, the whitelist fragment, or
 * the detour through the accessibility settings when the service is off. The @After hook passes
 * the controller to AccSystem.leave, which waits for the last scan, destroys the screen and
 * unbinds the service.
 */
package net.evvolor.power.module.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import net.evvolor.power.MainLooper;
import net.evvolor.power.R;
import net.evvolor.power.fragment.AccWhiteListFragment;
import net.evvolor.power.util.PowerPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/**
 * The list and the whitelist, and enabling the service from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccSystem.MemoryShadow.class)
public class AccActivityTest {

    /**
     * A new AccSystem for each test; its constructor clears the static memory table, so pids from
     * one test do not carry into the next.
     */
    private final AccSystem system = new AccSystem();
    /**
     * Set only by open(); it stays null in a test that never opens the screen, and AccSystem.leave
     * then skips closing it.
     */
    private ActivityController<AccActivity> screen;

    @After
    public void leave() {
        system.leave(screen);
    }

    /**
     * setup() runs create, start and resume. The kill button stays disabled until the scan
     * finishes, so waiting on isEnabled keeps later assertions from reading a list that is still
     * empty.
     */
    private AccActivity open() {
        screen = Robolectric.buildActivity(AccActivity.class).setup();
        View start = screen.get().findViewById(R.id.kill);
        MainLooper.await(start::isEnabled);
        return screen.get();
    }

    /**
     * Searches the adapter linearly by package name and fails the test with the package in the
     * message, instead of returning null.
     */
    private static ProcessItem item(ListView list, String pkg) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ProcessItem item = (ProcessItem) adapter.getItem(i);
            if (item.packageName.equals(pkg)) {
                return item;
            }
        }
        throw new AssertionError(pkg + " not listed");
    }

    @Test
    public void listsRunningAppsAndTheWhitelistHoldsOnTheNextScan() {
        // Three apps, pids 2001 to 2003, using 2048, 1024 and 1024 KB.
        system.runApp("com.example.music", "音乐", 2001, 2048);
        system.runApp("com.example.chat", "聊天", 2002, 1024);
        system.runApp("com.android.settings", "设置", 2003, 1024);
        AccActivity acc = open();
        ListView list = acc.findViewById(R.id.acc_list);

        // The protected settings package is still listed, so all three rows are present.
        assertEquals(3, list.getAdapter().getCount());
        ProcessItem music = item(list, "com.example.music");
        assertEquals("音乐", music.label);
        // The 2048 here is the dalvikPss value that MemoryShadow serves for pid 2001.
        assertEquals(2048, music.memory);
        assertNotNull(music.icon);
        assertTrue(music.selected);
        // Protected by the app's list: shown, not ticked.
        assertFalse(item(list, "com.android.settings").selected);
        // Summary: 3 apps and 2048 + 1024 + 1024 = 4096 KB, shown as "4.00MB".
        assertEquals(acc.getString(R.string.acc_summary, 3, "4.00MB"),
                ((TextView) acc.findViewById(R.id.total_mem)).getText().toString());
        // Row 0 is the first app run; it is built with a null convertView, so the adapter inflates
        // it fresh. Its 2048 KB shows as "2.00MB".
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("音乐", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("2.00MB", ((TextView) row.findViewById(R.id.item_size)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.item_check)).isChecked());

        // The user whitelists the chat app.
        Set<String> handedOut = PowerPrefs.getUserAccWhite(acc);
        // The menu item fills frame_container with the whitelist fragment; idle runs the main
        // looper so the fragment transaction is committed before it is looked up.
        shadowOf(acc).clickMenuItem(R.id.menu_acc);
        AccSystem.idle();
        assertEquals(View.VISIBLE, acc.findViewById(R.id.frame_container).getVisibility());
        AccWhiteListFragment fragment = (AccWhiteListFragment)
                acc.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The fragment's root view is the ListView itself.
        ListView whiteList = (ListView) fragment.getView();
        assertEquals(3, whiteList.getAdapter().getCount());
        View chatRow = whiteList.getAdapter().getView(1, null, whiteList);
        assertEquals("聊天", ((TextView) chatRow.findViewById(R.id.title)).getText().toString());
        // Tapping row 1 whitelists the chat app and toasts its label followed by the "add" string.
        whiteList.performItemClick(chatRow, 1, 1);
        assertEquals("聊天 " + acc.getString(R.string.settings_acc_whitelist_add), ShadowToast.getTextOfLatestToast());
        // The set the preferences handed out is not edited in place.
        assertFalse(handedOut.contains("com.example.chat"));

        // Going back hides the fragment and rescans; waiting on the kill button again waits for
        // that scan to finish.
        acc.onBackPressed();
        MainLooper.await(acc.findViewById(R.id.kill)::isEnabled);
        assertEquals(View.GONE, acc.findViewById(R.id.frame_container).getVisibility());
        // The rescan applies the stored whitelist, so chat is now unticked and music keeps its
        // tick.
        assertTrue(PowerPrefs.getUserAccWhite(acc).contains("com.example.chat"));
        assertFalse(item(list, "com.example.chat").selected);
        assertTrue(item(list, "com.example.music").selected);

        // A tap on a row flips its tick.
        list.performItemClick(row, 0, 0);
        // Row 0 was ticked, so one tap leaves it unticked.
        assertFalse(((ProcessItem) list.getAdapter().getItem(0)).selected);
    }

    @Test
    public void appWithItsOwnProcessNameKeepsItsLabelAndSystemFlag() {
        system.runApp("com.example.music", "音乐", 2001, 2048);
        // getInternalMutablePackageInfo edits the installed package in place, so the changes made
        // after runApp reach the scan that open() starts.
        ApplicationInfo info = shadowOf(system.app.getPackageManager())
                .getInternalMutablePackageInfo("com.example.music").applicationInfo;
        info.processName = "com.example.music:player";
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        ProcessItem music = item(open().findViewById(R.id.acc_list), "com.example.music");
        assertEquals("音乐", music.label);
        assertTrue(music.system);
        assertFalse(music.selected);
    }

    @Test
    public void startWithoutTheServiceGoesThroughTheAccessibilitySettingsAndRunsOnceConnected() throws Exception {
        // The service is neither enabled nor bound, so the start button goes to
        // OpenAccessibilityActivity instead of starting a run.
        AccActivity acc = open();
        acc.findViewById(R.id.kill).performClick();
        Intent guide = shadowOf(acc).getNextStartedActivity();
        assertEquals(OpenAccessibilityActivity.class.getName(), guide.getComponent().getClassName());

        ActivityController<OpenAccessibilityActivity> open =
                Robolectric.buildActivity(OpenAccessibilityActivity.class, guide).setup();
        // That activity opens the accessibility settings for a result at once, with request code
        // 101.
        ShadowActivity.IntentForResult settings = shadowOf(open.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        assertEquals(101, settings.requestCode);

        // In the settings the user switches the service on; the system binds it.
        system.enable();
        // Binding calls init on the service, which starts OpenAccessibilityActivity again with the
        // boolean extra "srvconn" set to true.
        system.bind();
        Intent back = shadowOf(open.get()).getNextStartedActivity();
        assertEquals(OpenAccessibilityActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("srvconn", false));
        // Delivered to the instance that already exists, that intent makes it finish.
        open.newIntent(back);
        assertTrue(open.get().isFinishing());
        open.pause().stop().destroy();

        // Back in AccActivity the run starts: nothing is running, so it ends at once.
        AccSystem.idle();
        // No apps are running, so the run ends at once and toasts acc_unfinished with a count of
        // 0.
        assertEquals(acc.getString(R.string.acc_unfinished, 0), ShadowToast.getTextOfLatestToast());
    }
}
