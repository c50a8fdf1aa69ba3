package net.evvolor.power.manager;

import android.app.Dialog;

/**
 * The answer of a picker dialog: the index of the chosen item and the text it showed.
 */
public interface DialogResultListener {

    void onResult(Dialog dialog, int which, String result);
}
