/*
 * Robolectric tests of the junk-clean screen over fake storage built with CleanStorage, whose idle
 * runs the main looper after each step. The first test checks the scan totals by kind, a clean
 * that runs on a worker thread, and deleting an apk through the dialog. The second checks that a
 * second open shows the earlier result, and the third checks that deleting an app-cache item of
 * type 2 leaves that app's apk in place.
 */
package net.evvolor.power.module.clean;

import static net.evvolor.power.module.clean.CleanStorage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import net.evvolor.power.MainLooper;
import net.evvolor.power.R;
import net.evvolor.power.module.clean.model.AppCacheTrashItem;
import net.evvolor.power.util.SystemInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Junk clean: the scan from opening the screen, the clean of what stays selected, the
 * installation-package list, and the cached result of a second open.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanHomeActivityTest {

    private static String text(CleanHomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Formats with the same helper the screen uses, so expected strings match exactly what is
     * printed.
     */
    private static String size(long bytes) {
        return SystemInfoUtils.formatSize(bytes, true);
    }

    /** Binds every row of the junk list, as the screen shows them. */
    private static List<View> rows(CleanHomeActivity activity) {
        RecyclerView list = activity.findViewById(R.id.clean_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /**
     * Titles are shown without extension, so "b" finds b.tmp.
     */
    private static View row(CleanHomeActivity activity, String name) {
        for (View row : rows(activity)) {
            TextView title = row.findViewById(R.id.trash_name);
            if (title != null && name.equals(title.getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void scanShowsJunkByKindAndCleanRemovesWhatStaysSelected() throws Exception {
        CleanStorage.mount();
        // Log total is 1000 + 2000 = 3000; notes.txt is expected to stay out of the totals.
        File log = CleanStorage.file("logs/app.log", 1000);
        File txtLog = CleanStorage.file("logs/crash_log.txt", 2000);
        File notes = CleanStorage.file("docs/notes.txt", 300);
        // Temp total is 3000 + 500 = 3500; the empty directory counts as 0 bytes.
        File tmp = CleanStorage.file("work/a.tmp", 3000);
        File keep = CleanStorage.file("work/b.tmp", 500);
        File empty = CleanStorage.dir("empty");
        File apk = CleanStorage.file("dl/game.apk", 100);
        // The apk and the 31 MB sparse file are reported on their own rows, not in the junk total.
        File large = CleanStorage.sparse("video/big.mkv", 31L * 1024 * 1024);

        CleanHomeActivity activity = Robolectric.buildActivity(CleanHomeActivity.class,
                CleanStorage.fromHome(R.id.qq_crash_view)).setup().get();
        idle();

        // 6500 = 3000 for logs + 3500 for temp files + 0 for the empty directory.
        assertEquals(size(6500), text(activity, R.id.clean_total_size));
        assertEquals(activity.getString(R.string.clean_scan_done, size(6500)), text(activity, R.id.clean_status));
        assertEquals(activity.getString(R.string.clean_count_size, 1, size(100)), text(activity, R.id.clean_apk_size));
        assertEquals(activity.getString(R.string.clean_count_size, 1, size(31L * 1024 * 1024)), text(activity, R.id.clean_large_size));
        List<String> headers = new ArrayList<>();
        for (View row : rows(activity)) {
            if (row.findViewById(R.id.trash_name) == null) headers.add(((TextView) row).getText().toString());
        }
        // Three kind headers, in the order log, temp, empty.
        assertEquals(3, headers.size());
        assertEquals(activity.getString(R.string.clean_kind_header, activity.getString(R.string.clean_kind_log), 2, size(3000)), headers.get(0));
        assertEquals(activity.getString(R.string.clean_kind_header, activity.getString(R.string.clean_kind_temp), 2, size(3500)), headers.get(1));
        assertEquals(activity.getString(R.string.clean_kind_header, activity.getString(R.string.clean_kind_empty), 1, size(0)), headers.get(2));

        // Unticking b.tmp takes its 500 bytes out of the clean.
        row(activity, "b").performClick(); // the user keeps b.tmp
        activity.findViewById(R.id.clean_btn).performClick();
        // The files go on a worker thread: the main thread is not run meanwhile.
        for (int i = 0; i < 1000 && log.exists(); i++) Thread.sleep(10);
        // Polled for up to about 10 s without idling the looper, so the delete must happen off the
        // main thread.
        assertFalse(log.exists());
        MainLooper.await(() -> activity.getString(R.string.clean_btn_done).equals(text(activity, R.id.clean_btn)));

        assertFalse(log.exists());
        assertFalse(txtLog.exists());
        assertFalse(tmp.exists());
        assertFalse(empty.exists());
        assertTrue(keep.exists());
        assertTrue(notes.exists());
        assertTrue(apk.exists());
        assertTrue(large.exists());
        // Cleaned 6000 = 6500 - 500 for the kept b.tmp.
        assertEquals(activity.getString(R.string.clean_done, size(6000)), text(activity, R.id.clean_status));
        assertEquals(activity.getString(R.string.clean_btn_done), text(activity, R.id.clean_btn));

        activity.findViewById(R.id.clean_apk_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 picks game.apk; the positive button then deletes it.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(apk.exists());
        // With the only apk gone, the row reads 0 files and 0 bytes.
        assertEquals(activity.getString(R.string.clean_count_size, 0, size(0)), text(activity, R.id.clean_apk_size));
    }

    @Test
    public void secondOpenWithinHalfAnHourShowsTheCachedResult() {
        CleanStorage.mount();
        CleanStorage.file("logs/app.log", 1000);
        ActivityController<CleanHomeActivity> first = Robolectric.buildActivity(CleanHomeActivity.class).setup();
        idle();
        first.pause().stop().destroy();

        // A file added after the first scan; a fresh scan would report 5000 bytes.
        CleanStorage.file("logs/later.log", 4000);
        CleanHomeActivity second = Robolectric.buildActivity(CleanHomeActivity.class).setup().get();
        idle();

        // The second open shows the first result of 1000 bytes, not the 5000 a new scan would
        // give.
        assertEquals(size(1000), text(second, R.id.clean_total_size));
    }

    @Test
    public void cleaningAnAppCacheKeepsTheAppsApk() {
        CleanStorage.mount();
        File apk = CleanStorage.file("app/base.apk", 10);
        AppCacheTrashItem item = new AppCacheTrashItem();
        // An item of type 2 pointing at an apk of this app's package; delete must not remove the
        // file.
        item.type = 2;
        item.path = apk.getAbsolutePath();
        item.packageName = "net.evvolor.power";
        item.delete();
        assertTrue(apk.exists());
    }
}
