/*
 * Checks the app manager screen under Robolectric. Packages are installed into the shadow package
 * manager, the screen is built, and its list rows and clicks are checked against the intents it
 * starts. The second test removes a package while the screen is stopped and expects the list to
 * reflect the removal after restart.
 */
package net.evvolor.power.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.model.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app manager: the user's installed apps, each leading to the system's app-info or uninstall
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMgrActivityTest {

    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /**
     * Registers a minimal package with only a name, a label and flags; the flags decide whether it
     * counts as a system app.
     */
    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(pm).installPackage(info);
    }

    /**
     * Reads each list item as an AppInfo, so the adapter's items must be of that type.
     */
    private static List<String> packages(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((AppInfo) list.getItemAtPosition(i)).packageName);
        }
        return names;
    }

    /**
     * One user app and one FLAG_SYSTEM app, so the first test can check that only the user app is
     * listed.
     */
    @Before
    public void setUp() {
        install("com.example.notes", "便签", 0);
        install("com.android.phone", "电话", ApplicationInfo.FLAG_SYSTEM);
    }

    @Test
    public void listsInstalledAppsEachOpeningAppInfoOrUninstall() {
        AppMgrActivity screen = Robolectric.buildActivity(AppMgrActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.app_list);
        List<String> shown = packages(list);
        assertTrue(shown.contains("com.example.notes"));
        assertFalse(shown.contains("com.android.phone"));

        int position = shown.indexOf("com.example.notes");
        ListAdapter adapter = list.getAdapter();
        // Builds a fresh row for that position, since no recycled view is passed.
        View row = adapter.getView(position, null, list);
        assertEquals("便签", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        assertEquals("com.example.notes", ((TextView) row.findViewById(R.id.app_package)).getText().toString());

        // A row click opens the system app-details screen, addressed by a package: URI.
        list.performItemClick(row, position, position);
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.notes", info.getDataString());

        // The row's own uninstall button starts ACTION_DELETE for the same package URI.
        row.findViewById(R.id.app_uninstall).performClick();
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
    }

    @Test
    public void anAppRemovedMeanwhileIsGoneOnReturn() {
        ActivityController<AppMgrActivity> controller = Robolectric.buildActivity(AppMgrActivity.class).setup();
        // The screen is stopped before the removal and restarted after it, so the list has to be
        // reloaded on return, not only at creation.
        controller.pause().stop();
        shadowOf(pm).removePackage("com.example.notes");
        controller.restart().start().resume();
        assertFalse(packages(controller.get().findViewById(R.id.app_list)).contains("com.example.notes"));
    }
}
