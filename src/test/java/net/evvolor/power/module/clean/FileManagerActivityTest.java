/*
 * Checks the folder browser that the qq_clean card on the home screen opens. The test lays out a
 * small tree on the mounted volume and registers a reader activity for PDF files. It then starts
 * the activity with the card's intent and walks one path: it lists the root, steps into a folder,
 * opens a file and presses back twice. The path label and the adapter contents are asserted after
 * each step.
 */
package net.evvolor.power.module.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.module.clean.fileexplorer.filemanager.FileManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The file manager as Home's QQ card opens it: folders in place, back up, files by MIME type.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    /**
     * The adapter's items are File objects, so the row text is compared as the file name and not
     * as the path.
     */
    private static String name(ListView list, int position) {
        return ((File) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void browsesFoldersGoesBackUpAndOpensFilesByMimeType() throws Exception {
        File root = CleanStorage.mount();
        // The root ends up with one file and one folder, and docs holds one file and one empty
        // folder, which lets the ordering checks below tell folders from files.
        CleanStorage.file("a.txt", 10);
        File report = CleanStorage.file("docs/report.PDF", 100);
        CleanStorage.dir("docs/sub");
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.Read");
        // Without an activity that can handle ACTION_VIEW for application/pdf, the opening intent
        // would have no target to resolve to.
        shadowOf(AppBootstrap.getContext().getPackageManager()).addActivityIfNotPresent(reader);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        shadowOf(AppBootstrap.getContext().getPackageManager()).addIntentFilterForActivity(reader, pdf);

        Intent intent = CleanStorage.fromHome(R.id.qq_clean);
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.fm_list);
        TextView path = activity.findViewById(R.id.fm_path);

        assertEquals(activity.getString(R.string.qq_clean_desp), ((TextView) activity.findViewById(R.id.fm_desp)).getText().toString());
        // Two entries for a.txt and docs, with the folder first even though "a" sorts before "d",
        // so folders come before files.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("docs", name(list, 0));
        assertEquals("a.txt", name(list, 1));

        list.performItemClick(null, 0, 0);
        assertEquals(new File(root, "docs").getAbsolutePath(), path.getText().toString());
        assertEquals("sub", name(list, 0));
        assertEquals("report.PDF", name(list, 1));

        // report.PDF has an upper-case extension, yet the intent must still carry application/pdf,
        // so the type lookup does not depend on letter case.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("net.evvolor.power.fileprovider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith(report.getName()));

        // The first back press climbs from docs to the root and keeps the activity open; only a
        // back press at the root finishes it.
        activity.onBackPressed();
        assertEquals(root.getAbsolutePath(), path.getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
