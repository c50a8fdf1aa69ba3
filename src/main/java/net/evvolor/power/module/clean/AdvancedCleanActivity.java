/*
 * Runs the WeChat scan through TrashScanManager and merges each found item into a per-flag group,
 * showing every group's size and their total as results arrive. The groups SparseArray is the
 * shared state: scan callbacks fill it, cleanCaches empties the two cache groups after deleting
 * their folders on a background thread, and onActivityResult replaces file groups with the ones
 * WxFileMgrActivity returns. The four file rows pass the groups to WxFileMgrActivity through
 * SingletonHolder, with a starting tab in the intent. updateSizes recomputes every label from
 * groups, so it is called after each change.
 */
package net.evvolor.power.module.clean;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;
import net.evvolor.power.manager.i.ThreadPoolManager;
import net.evvolor.power.module.clean.model.SpecialPathTrashItem;
import net.evvolor.power.module.clean.model.TrashItem;
import net.evvolor.power.module.clean.presenter.ScanListenerAdapter;
import net.evvolor.power.module.clean.scan.TrashScanManager;
import net.evvolor.power.util.SingletonHolder;
import net.evvolor.power.util.SystemInfoUtils;

/**
 * WeChat clean: runs the WeChat scan, shows its six groups (flags 1 cache, 8 emoji and avatars,
 * 2 pictures, 3 voice and music, 5 videos, 7 files), cleans the two cache groups and hands the
 * four file groups to WxFileMgrActivity.
 */
public class AdvancedCleanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks before reading any returned group.
     */
    private static final int REQUEST_FILES = 1;
    /**
     * FLAGS, ROW_IDS and SIZE_IDS are parallel: index i of each refers to the same group, so they
     * must keep the same length and order. For example FLAGS[2] = 2 (pictures) goes with
     * wx_row_pic and wx_size_pic.
     */
    private static final int[] FLAGS = {1, 8, 2, 3, 5, 7};
    private static final int[] ROW_IDS = {R.id.wx_row_cache, R.id.wx_row_emoji, R.id.wx_row_pic,
            R.id.wx_row_music, R.id.wx_row_video, R.id.wx_row_file};
    private static final int[] SIZE_IDS = {R.id.wx_size_cache, R.id.wx_size_emoji, R.id.wx_size_pic,
            R.id.wx_size_music, R.id.wx_size_video, R.id.wx_size_file};

    /**
     * One group per flag. The first item found for a flag is stored as the group object, and later
     * items for that flag are added into it.
     */
    private final SparseArray<SpecialPathTrashItem> groups = new SparseArray<>();
    private TextView totalText;
    private TextView statusText;
    private Button cleanButton;
    /**
     * Running sum of onSizeChanged sizes, shown while scanning. updateSizes later overwrites the
     * same label with the sum of the groups.
     */
    private long scannedSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_clean);
        setTitle(R.string.wx_clean_title);
        totalText = findViewById(R.id.wx_total_size);
        statusText = findViewById(R.id.wx_status);
        cleanButton = findViewById(R.id.wx_clean_btn);
        cleanButton.setOnClickListener(this);
        for (int rowId : ROW_IDS) {
            findViewById(rowId).setOnClickListener(this);
        }
        // Called before the scan so all six size labels and the total start at zero while groups
        // is empty.
        updateSizes();
        startScan();
    }

    private void startScan() {
        TrashScanManager.getInstance().runScanner(new ScanListenerAdapter() {
            @Override
            public int prepare() {
                // A rescan starts from no groups and a zero running size.
                groups.clear();
                scannedSize = 0;
                return FLAGS.length;
            }

            @Override
            public void onStart() {
                statusText.setText(R.string.wx_scanning);
                cleanButton.setEnabled(false);
            }

            @Override
            public void onSizeChanged(long size, int type) {
                // The type argument is not used; every reported size goes into the one running
                // total.
                scannedSize += size;
                totalText.setText(SystemInfoUtils.formatSize(scannedSize, true));
            }

            @Override
            public void onTrashFound(TrashItem item) {
                // One group per flag and storage root: the roots' groups are joined.
                SpecialPathTrashItem found = (SpecialPathTrashItem) item;
                // Merge example: pictures found under two storage roots with sizes 10 MB and 30 MB
                // give one flag-2 group of 40 MB holding the children of both.
                SpecialPathTrashItem group = groups.get(found.flags);
                if (group == null) {
                    groups.put(found.flags, found);
                } else {
                    group.size += found.size;
                    group.getChildren().addAll(found.getChildren());
                }
                updateSizes();
            }

            @Override
            public void onProgress(int percentage, String secondaryText) {
            }

            @Override
            public void onFinish() {
                statusText.setText(R.string.wx_scan_done);
                cleanButton.setEnabled(true);
                updateSizes();
            }
        });
    }

    private void updateSizes() {
        long total = 0;
        for (int i = 0; i < FLAGS.length; i++) {
            SpecialPathTrashItem group = groups.get(FLAGS[i]);
            // A flag with no group yet counts as zero.
            long size = group == null ? 0 : group.size;
            total += size;
            ((TextView) findViewById(SIZE_IDS[i])).setText(SystemInfoUtils.formatSize(size, true));
        }
        // The total is the sum of the six group sizes, replacing the running scannedSize display.
        totalText.setText(SystemInfoUtils.formatSize(total, true));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wx_clean_btn) {
            cleanCaches();
            return;
        }
        // Tab order of WxFileMgrActivity: 0 pictures, 1 music, 2 videos, 3 files.
        int page;
        // Page numbers follow the tab order given above. The cache and emoji rows fall through to
        // the else branch and do nothing.
        if (id == R.id.wx_row_pic) {
            page = 0;
        } else if (id == R.id.wx_row_music) {
            page = 1;
        } else if (id == R.id.wx_row_video) {
            page = 2;
        } else if (id == R.id.wx_row_file) {
            page = 3;
        } else {
            return;
        }
        // The groups go to WxFileMgrActivity through the holder registered for SparseArray.class,
        // not through the intent.
        SingletonHolder.getInstance(SparseArray.class).setValue(groups);
        Intent intent = new Intent(this, WxFileMgrActivity.class);
        intent.putExtra(WxFileMgrActivity.EXT_KEY_DEFAULT, page);
        startActivityForResult(intent, REQUEST_FILES);
    }

    /** Deletes every folder of the cache groups (1 and 8) off the main thread. */
    private void cleanCaches() {
        // Disabled first so a second tap cannot start another delete of the same folders.
        cleanButton.setEnabled(false);
        // Targets and the freed size are gathered on the UI thread before posting, so the worker
        // only reads its own list.
        final ArrayList<SpecialPathTrashItem> targets = new ArrayList<>();
        long size = 0;
        for (int flags : new int[]{1, 8}) {
            SpecialPathTrashItem group = groups.get(flags);
            if (group != null) {
                targets.addAll(group.getChildren());
                size += group.size;
            }
        }
        // Freed is the groups' sizes summed before deletion, whatever delete actually removes. For
        // example, a 120 MB cache group plus a 30 MB emoji group report 150 MB.
        final long freed = size;
        ThreadPoolManager.getInstance().postBackground(new Runnable() {
            @Override
            public void run() {
                for (SpecialPathTrashItem target : targets) {
                    target.delete();
                }
                // Group state and labels are reset back on the UI thread because they touch views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int flags : new int[]{1, 8}) {
                            SpecialPathTrashItem group = groups.get(flags);
                            if (group != null) {
                                // The cache groups are emptied, not removed, so they stay in
                                // groups at size zero.
                                group.getChildren().clear();
                                group.size = 0;
                            }
                        }
                        updateSizes();
                        statusText.setText(getString(R.string.wx_clean_done, SystemInfoUtils.formatSize(freed, true)));
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, cancelled results and results with no data leave the groups as they are.
        if (requestCode != REQUEST_FILES || resultCode != RESULT_OK || data == null) return;
        String[] keys = {WxFileMgrActivity.EXT_KEY_PIC, WxFileMgrActivity.EXT_KEY_MUSIC,
                WxFileMgrActivity.EXT_KEY_VIDEO, WxFileMgrActivity.EXT_KEY_FILE};
        for (String key : keys) {
            // Each returned group replaces the stored group for its flag. An extra that is absent
            // leaves the old group in place.
            SpecialPathTrashItem item = data.getParcelableExtra(key);
            if (item != null) {
                groups.put(item.flags, item);
            }
        }
        updateSizes();
    }
}
