// Stand-in for a.d.a.a.d_2 of the shortcut-pinning library: the callback of c_2.c, told how a
// request to put a shortcut on the launcher went.
package a.d.a.a;

import android.content.Context;

public interface d_2 {

    /**
     * The pin request went to the launcher. dialogShown: the system asks the user to confirm
     * (Android 8.0 and later); delegate leads to the permission settings if nothing appears.
     */
    void a(boolean dialogShown, int sdkInt, b_2 delegate);

    /** A shortcut with the same id was already pinned and has been updated in place. */
    void b(boolean added);

    /** The launcher cannot take the shortcut (msg: c_2.MSG_*); delegate leads to the settings. */
    void c(Context context, int msg, b_2 delegate);
}
