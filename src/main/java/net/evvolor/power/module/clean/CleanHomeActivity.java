/*
 * Shows junk found by CleanPresenter and cleans it, with the screen driven by messages the
 * presenter posts to the main-thread handler. handleMessage maps each message code to a step of
 * the scan or the clean. The CleanView callbacks fill the package and large-file lists and the
 * WeChat and QQ sizes. Items the user unticks go into kept. The clean button passes kept to the
 * presenter and works out the freed size beforehand; after a clean, the same button closes the
 * screen. The list is rebuilt from presenter.getAllTrash on every change, with kept and cleaned
 * deciding which items appear and how.
 */
package net.evvolor.power.module.clean;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;
import net.evvolor.power.module.clean.cache.StorageUtils;
import net.evvolor.power.module.clean.fileexplorer.filemanager.FileManagerActivity;
import net.evvolor.power.module.clean.model.TrashItem;
import net.evvolor.power.module.clean.presenter.CleanPresenter;
import net.evvolor.power.module.clean.presenter.CleanView;
import net.evvolor.power.util.SystemInfoUtils;

/**
 * Junk clean: scans through CleanPresenter, lists the junk by kind, cleans what stays selected.
 * Installation packages and large files are picked and deleted from their own lists.
 */
public class CleanHomeActivity extends BaseActivity implements CleanView, View.OnClickListener, Handler.Callback {

    /** Kinds the clean button cleans, in list order; the user may keep items of the first three. */
    private static final int[] KINDS = {5, 6, 3, 2, 8};
    /**
     * Parallel to KINDS: index k names the kind KINDS[k] in the list headers.
     */
    private static final int[] KIND_NAMES = {R.string.clean_kind_log, R.string.clean_kind_temp,
            R.string.clean_kind_empty, R.string.clean_kind_cache, R.string.clean_kind_process};

    /**
     * Bound to the main looper with this activity as callback, so messages posted by the presenter
     * reach handleMessage on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Items the user unticked, compared by identity. They are excluded from the clean and are the
     * only rows shown afterwards.
     */
    private final Set<TrashItem> kept = Collections.newSetFromMap(new IdentityHashMap<TrashItem, Boolean>());
    private CleanPresenter presenter;
    private TextView totalText;
    private TextView statusText;
    private TextView apkSizeText;
    private TextView largeSizeText;
    private TextView wxSizeText;
    private TextView qqSizeText;
    private ProgressBar progressBar;
    private Button cleanButton;
    private TrashAdapter adapter;
    private List<TrashItem> apkItems;
    private List<TrashItem> largeItems;
    /**
     * Computed when the clean button is tapped, from scan sizes, and shown when the clean
     * finishes.
     */
    private long freedSize;
    /**
     * Set when a clean finishes. It switches the button to closing the screen and the list to
     * showing only kept items.
     */
    private boolean cleaned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_home);
        setTitle(R.string.clean_home_title);

        totalText = findViewById(R.id.clean_total_size);
        statusText = findViewById(R.id.clean_status);
        apkSizeText = findViewById(R.id.clean_apk_size);
        largeSizeText = findViewById(R.id.clean_large_size);
        wxSizeText = findViewById(R.id.clean_wx_size);
        qqSizeText = findViewById(R.id.clean_qq_size);
        progressBar = findViewById(R.id.clean_progress);
        cleanButton = findViewById(R.id.clean_btn);
        RecyclerView list = findViewById(R.id.clean_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TrashAdapter();
        list.setAdapter(adapter);

        cleanButton.setOnClickListener(this);
        findViewById(R.id.clean_apk_row).setOnClickListener(this);
        findViewById(R.id.clean_large_row).setOnClickListener(this);
        findViewById(R.id.clean_wx_row).setOnClickListener(this);
        findViewById(R.id.clean_qq_row).setOnClickListener(this);

        totalText.setText(SystemInfoUtils.formatSize(0, true));
        presenter = new CleanPresenter(this);
        // Paired with unregister in onDestroy.
        presenter.register();
        presenter.measureDirs(new String[]{"/tencent/MicroMsg", "/"});
    }

    @Override
    protected void onDestroy() {
        presenter.unregister();
        // Drops pending messages so none reach handleMessage after the views are gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Codes 1–4 follow the scan and 6–8 the clean. Any other code changes nothing.
        switch (msg.what) {
            case 1: // scan progress
                statusText.setText(getString(R.string.clean_scanning, msg.obj));
                break;
            case 2: // scan start
                // A new scan clears earlier choices, so every found item starts ticked for
                // cleaning.
                kept.clear();
                cleaned = false;
                statusText.setText(R.string.clean_scan_start);
                progressBar.setVisibility(View.VISIBLE);
                cleanButton.setEnabled(false);
                refreshList();
                break;
            case 3: // an item found
                // Each found item redraws the running total and rebuilds the whole list.
                totalText.setText(SystemInfoUtils.formatSize(presenter.getTotalSize(), true));
                refreshList();
                break;
            case 4: // scan finished
                progressBar.setVisibility(View.GONE);
                statusText.setText(getString(R.string.clean_scan_done, SystemInfoUtils.formatSize(presenter.getTotalSize(), true)));
                cleanButton.setEnabled(true);
                break;
            case 6: // clean start
                progressBar.setVisibility(View.VISIBLE);
                cleanButton.setEnabled(false);
                break;
            case 7: // an item cleaned (or kept)
                statusText.setText(getString(R.string.clean_cleaning, msg.obj));
                break;
            case 8: // clean finished
                // Set before refreshList so the rebuilt list shows only the kept items.
                cleaned = true;
                progressBar.setVisibility(View.GONE);
                // After a clean, the big total shows the freed size instead of the scanned size.
                totalText.setText(SystemInfoUtils.formatSize(freedSize, true));
                statusText.setText(getString(R.string.clean_done, SystemInfoUtils.formatSize(freedSize, true)));
                cleanButton.setText(R.string.clean_btn_done);
                cleanButton.setEnabled(true);
                refreshList();
                break;
        }
        // Every message is reported as handled, including unknown codes.
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.clean_btn) {
            // After a clean, the button reads as done and closes the screen.
            if (cleaned) {
                finish();
                return;
            }
            long keptSize = 0;
            for (TrashItem item : kept) {
                keptSize += item.size;
            }
            // Freed size example: 500 MB scanned with kept items of 80 MB and 40 MB gives 380 MB.
            freedSize = presenter.getTotalSize() - keptSize;
            // A copy is passed so later changes to kept do not reach the presenter's list.
            presenter.cleanTrash(new ArrayList<>(kept));
        } else if (id == R.id.clean_apk_row) {
            // Types 1 and 4 are the package and large-file kinds passed on to
            // presenter.deleteItems.
            showDeleteDialog(1, apkItems, R.string.clean_apk_pick);
        } else if (id == R.id.clean_large_row) {
            showDeleteDialog(4, largeItems, R.string.clean_large_pick);
        } else if (id == R.id.clean_wx_row) {
            startActivity(new Intent(this, AdvancedCleanActivity.class));
        } else if (id == R.id.clean_qq_row) {
            Intent intent = new Intent(this, FileManagerActivity.class);
            intent.putExtra(FileManagerActivity.EXTRA_PATH, StorageUtils.getExternalStoragePath() + "/");
            intent.putExtra(FileManagerActivity.EXTRA_DESP, getString(R.string.clean_qq_desp));
            startActivity(intent);
        }
    }

    /** Lets the user tick installation packages (type 1) or large files (type 4) and deletes them. */
    private void showDeleteDialog(final int type, List<TrashItem> items, int title) {
        // When the scan has reported nothing for the kind, the user gets a toast instead of an
        // empty dialog.
        if (items == null || items.isEmpty()) {
            Toast.makeText(this, R.string.clean_nothing, Toast.LENGTH_SHORT).show();
            return;
        }
        // A snapshot, so a later callback replacing apkItems or largeItems cannot shift indices
        // while the dialog is open.
        final List<TrashItem> choices = new ArrayList<>(items);
        final boolean[] checked = new boolean[choices.size()];
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            // Each label is the display name, two spaces, then the formatted size.
            labels[i] = displayName(choices.get(i)) + "  " + SystemInfoUtils.formatSize(choices.get(i).size, true);
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The same array also gave the dialog its initial all-unticked state, and
                        // the delete button reads it.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.clean_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<TrashItem> chosen = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                // Ticked files are deleted here. The presenter is then told which
                                // items of this type went.
                                choices.get(i).delete();
                                chosen.add(choices.get(i));
                            }
                        }
                        presenter.deleteItems(type, chosen);
                    }
                })
                .setNegativeButton(R.string.clean_cancel, null)
                .show();
    }

    @Override
    public void onApkTrashDataChanged(List<TrashItem> items, long size) {
        apkItems = items;
        // A null list is shown as zero items.
        apkSizeText.setText(getString(R.string.clean_count_size, items == null ? 0 : items.size(), SystemInfoUtils.formatSize(size, true)));
    }

    @Override
    public void onLargeTrashDataChanged(List<TrashItem> items, long size) {
        largeItems = items;
        largeSizeText.setText(getString(R.string.clean_count_size, items == null ? 0 : items.size(), SystemInfoUtils.formatSize(size, true)));
    }

    @Override
    public void onQQTrashDataChanged(long size) {
        qqSizeText.setText(SystemInfoUtils.formatSize(size, true));
    }

    @Override
    public void onWeixinTrashDataChanged(long size) {
        wxSizeText.setText(SystemInfoUtils.formatSize(size, true));
    }

    private static String displayName(TrashItem item) {
        // Falls back from the item's name to the last segment of its path, then to an empty
        // string.
        if (item.name != null) return item.name;
        return item.path == null ? "" : new File(item.path).getName();
    }

    /** Rows: a header per kind found, then its items. After a clean only the kept items are left. */
    private void refreshList() {
        ArrayList<Object> rows = new ArrayList<>();
        ArrayList<TrashItem> all = presenter.getAllTrash();
        for (int k = 0; k < KINDS.length; k++) {
            ArrayList<TrashItem> ofKind = new ArrayList<>();
            long size = 0;
            for (TrashItem item : all) {
                // Before a clean every item of the kind is listed; after it only kept ones are.
                // For example, with three temp files and one of them kept, the post-clean temp
                // header shows one item and its size.
                if (item.type == KINDS[k] && (!cleaned || kept.contains(item))) {
                    ofKind.add(item);
                    size += item.size;
                }
            }
            // Kinds with no listed items get no header.
            if (!ofKind.isEmpty()) {
                rows.add(getString(R.string.clean_kind_header, getString(KIND_NAMES[k]), ofKind.size(),
                        SystemInfoUtils.formatSize(size, true)));
                rows.addAll(ofKind);
            }
        }
        adapter.setRows(rows);
    }

    private class TrashAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> rows = new ArrayList<>();

        void setRows(List<Object> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is an item row and 0 a header string; onCreateViewHolder picks the
            // layout by this type.
            return rows.get(position) instanceof TrashItem ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.item_trash_file : R.layout.item_clean_kind;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (!(row instanceof TrashItem)) {
                ((TextView) holder.itemView).setText((String) row);
                return;
            }
            final TrashItem item = (TrashItem) row;
            final CheckBox check = holder.itemView.findViewById(R.id.trash_check);
            ((TextView) holder.itemView.findViewById(R.id.trash_name)).setText(displayName(item));
            ((TextView) holder.itemView.findViewById(R.id.trash_size)).setText(SystemInfoUtils.formatSize(item.size, true));
            // App caches and running apps are always cleaned; files may be kept.
            final boolean keepable = !cleaned && item.type != 2 && item.type != 8;
            // The box itself is not clickable; a tap on the row toggles it. A ticked box means the
            // item will be cleaned.
            check.setClickable(false);
            check.setEnabled(keepable);
            check.setChecked(!kept.contains(item));
            holder.itemView.setOnClickListener(keepable ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns false when the item was not kept, and the item is then added,
                    // so each tap flips its state.
                    if (!kept.remove(item)) {
                        kept.add(item);
                    }
                    // The box is updated directly instead of rebinding the row.
                    check.setChecked(!kept.contains(item));
                }
            } : null);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
