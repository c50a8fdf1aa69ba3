/*
 * Checks the static status helpers of AccessibilityServiceImpl against the secure setting that
 * AccSystem.enable writes and the binding done by bind and unbind. It also checks the service
 * declaration the system reads from the manifest and the service config. The observed status codes
 * are 0 when the service is not enabled, 2 when it is enabled but not connected, and 1 when it is
 * connected.
 */
package net.evvolor.power.module.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The service's static state and its declaration for the system.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceStateTest {

    private final AccSystem system = new AccSystem();

    @After
    public void leave() {
        // The running state is read through a static method, so unbinding after each test keeps a
        // bound service from leaking into the next test.
        system.unbind();
    }

    @Test
    public void statusFollowsTheEnabledSettingAndTheConnection() throws Exception {
        // The enabled-services setting has not been written yet, so the status is 0.
        assertFalse(AccessibilityServiceImpl.isServiceEnabled(system.app));
        assertEquals(0, AccessibilityServiceImpl.getAccessibilityStatus(system.app));

        // Switched on beside another app's service: enabled, not connected yet.
        system.enable();
        // enable writes another app's service first and this app's second, separated by a colon,
        // so the check has to find an entry that is not the only one in the list.
        assertTrue(AccessibilityServiceImpl.isServiceEnabled(system.app));
        assertEquals(2, AccessibilityServiceImpl.getAccessibilityStatus(system.app));
        assertFalse(AccessibilityServiceImpl.isServiceRunning());

        system.bind();
        assertTrue(AccessibilityServiceImpl.isServiceRunning());
        assertEquals(1, AccessibilityServiceImpl.getAccessibilityStatus(system.app));

        // Destroying the service clears the running state, but the setting remains, so the status
        // falls back from 1 to 2.
        system.unbind();
        assertFalse(AccessibilityServiceImpl.isServiceRunning());
        assertEquals(2, AccessibilityServiceImpl.getAccessibilityStatus(system.app));
    }

    @Test
    public void manifestOffersTheServiceToTheSystemWithItsConfig() throws Exception {
        PackageManager pm = system.app.getPackageManager();
        // setPackage limits the query to this app's services; GET_META_DATA loads the meta-data
        // that points to the service config.
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(system.app.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(AccessibilityServiceImpl.class.getName(), found.get(0).serviceInfo.name);
        // The system binds only accessibility services that are guarded by
        // BIND_ACCESSIBILITY_SERVICE.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, found.get(0).serviceInfo.permission);

        // What the system reads from the config: window content and view ids.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(found.get(0), system.app);
        // Built from the ResolveInfo, AccessibilityServiceInfo reads the config referenced by the
        // meta-data, so these bits come from that XML.
        assertTrue((info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT) != 0);
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS) != 0);
        assertTrue((info.eventTypes & android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) != 0);
    }
}
