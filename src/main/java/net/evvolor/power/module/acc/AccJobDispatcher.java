package net.evvolor.power.module.acc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.evvolor.power.util.PermissionUtils;

/**
 * Starts a force-stop run over the ticked apps of a scan. Where the app may draw over other apps
 * the run shows its progress in AccProgressFloatWindow; elsewhere it goes through
 * AccProgressNoWindow, which shows nothing. Call it on the main thread: the windows' handlers bind
 * to the calling thread's looper.
 */
public class AccJobDispatcher {

    /**
     * Hears the run as AppAccUtils reports it. The calls may come from worker threads.
     */
    public interface AccJobCallback extends AppAccUtils.AppAccListener {
    }

    public static void dispatch(Context context, List<ProcessItem> scanned, AccJobCallback callback) {
        List<ProcessItem> selected = new ArrayList<>();
        for (ProcessItem item : scanned) {
            if (item.selected) {
                selected.add(item);
            }
        }
        AbstractProgressWindow window;
        if (PermissionUtils.canDrawOverlays(context)) {
            // The extend time and the freed memory both start at zero.
            window = new AccProgressFloatWindow(context, 0, 0);
        } else {
            window = new AccProgressNoWindow(context);
        }
        window.start(selected, callback);
    }
}
