/*
 * Checks that NotificationReceiver's manifest entry is not exported and that an explicit broadcast
 * addressed to it makes it write its log line.
 */
package net.evvolor.power.module.hub.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The receiver declared in the manifest, for the app's own broadcasts, logs each one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void appBroadcastIsLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, NotificationReceiver.class);
        // getReceiverInfo reads the manifest entry, so this check fails if the receiver is
        // exported. If it is not declared at all, the call throws NameNotFoundException. Flag 0
        // asks for no extra metadata.
        assertFalse(app.getPackageManager().getReceiverInfo(receiver, 0).exported);

        app.sendBroadcast(new Intent().setComponent(receiver));
        // Robolectric queues broadcast delivery on the main looper. Without this idle, onReceive
        // has not yet run when the log is searched.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag("NotificationReceiver").stream()
                .anyMatch(l -> l.msg.equals("onReceive called!")));
    }
}
