// Stand-in for a.d.a.a.b_2 of the shortcut-pinning library: the hand-off to the system's settings
// page of this app, where a launcher's "create desktop shortcut" permission is granted.
package a.d.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class b_2 {

    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    /** Opens the system's app-info screen of this app. */
    public void a() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
