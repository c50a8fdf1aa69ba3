package net.evvolor.power.manager;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet that keeps its content above the soft keyboard: the window resizes when the
 * keyboard opens instead of being covered by it.
 */
public class KeyBoardBottomSheetDialog extends BottomSheetDialog {

    public KeyBoardBottomSheetDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
