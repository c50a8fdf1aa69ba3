package net.evvolor.power.manager;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.evvolor.power.util.DensityUtil;

/**
 * A scrolling picker of the low-battery thresholds in the app's dialog. Item i shows i + 5 (in
 * percent), the value SettingActivity stores for index i; the list is as tall as the given number
 * of rows and opens on the selected item, checked. A tap on an item reports its index and text to
 * the result listener and closes the dialog; the positive button cancels.
 */
public class WheelPickerDialog extends MessageDialog {

    private static final int FIRST_VALUE = 5;

    private DialogResultListener resultListener;

    public WheelPickerDialog(Context context, int selected, int visibleItems, int itemCount) {
        super(context);
        String[] labels = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            labels[i] = (i + FIRST_VALUE) + "%";
        }
        ListView wheel = new ListView(context);
        wheel.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        wheel.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_single_choice, labels));
        int rowHeight = (int) DensityUtil.dpToPx(context, 48);
        wheel.setItemChecked(selected, true);
        wheel.setSelectionFromTop(selected, rowHeight * ((visibleItems - 1) / 2));
        wheel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (resultListener != null) {
                    resultListener.onResult(WheelPickerDialog.this, position, labels[position]);
                }
                dismiss();
            }
        });
        setContentView(wheel);
        wheel.getLayoutParams().height = rowHeight * visibleItems;
        setNegativeVisible(false);
    }

    public void setIcon(int resId) {
        setTitleIconRes(resId);
    }

    public void setOnResultListener(DialogResultListener listener) {
        resultListener = listener;
    }
}
