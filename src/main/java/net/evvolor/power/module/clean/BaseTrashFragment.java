/*
 * Abstract tab: subclasses provide the layout manager, the row layout, per-row binding and how a
 * file is opened, while the list, selection and deletion live here. onCreate copies the group from
 * the arguments into files. Ticked rows go into selected, and the delete button removes each
 * ticked file from disk, from files and from the group's children, and subtracts its size from the
 * group. The changed flag survives state saving, and buildResultItem uses it to decide whether the
 * group is returned.
 */
package net.evvolor.power.module.clean;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.evvolor.power.R;
import net.evvolor.power.module.clean.model.SpecialPathTrashItem;
import net.evvolor.power.util.SystemInfoUtils;

/**
 * One tab of WxFileMgrActivity: lists the files of a WeChat group, deletes the ticked ones and
 * hands the changed group back through buildResultItem.
 */
public abstract class BaseTrashFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key written by args and read in onCreate.
     */
    static final String ARG_ITEM = "item";

    protected SpecialPathTrashItem item;
    protected final ArrayList<SpecialPathTrashItem> files = new ArrayList<>();
    /**
     * An identity-based set, so membership does not depend on how SpecialPathTrashItem defines
     * equals or hashCode.
     */
    protected final Set<SpecialPathTrashItem> selected =
            Collections.newSetFromMap(new IdentityHashMap<SpecialPathTrashItem, Boolean>());
    /**
     * Set from the most recent delete pass; saved and restored with the instance state.
     */
    private boolean changed;
    private Button deleteButton;
    private View emptyView;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Builds the argument bundle to pass to setArguments before the fragment is added.
     */
    static Bundle args(SpecialPathTrashItem item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_ITEM, item);
        return bundle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, item stays null, files stays empty and the empty view shows.
        item = getArguments() == null ? null : getArguments().getParcelable(ARG_ITEM);
        changed = savedInstanceState != null && savedInstanceState.getBoolean("changed");
        if (item != null) {
            // files is a separate list from the group's children, so onClick removes a deleted
            // file from both.
            files.addAll(item.getChildren());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("changed", changed);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trash_list, container, false);
        RecyclerView list = view.findViewById(R.id.trash_list);
        emptyView = view.findViewById(R.id.trash_empty);
        deleteButton = view.findViewById(R.id.trash_delete);
        deleteButton.setOnClickListener(this);
        adapter = createAdapter();
        list.setLayoutManager(createLayoutManager());
        list.setAdapter(adapter);
        // Called here because deleteButton has just been assigned; earlier calls return early.
        updateState();
        return view;
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    /** The layout of one row. */
    protected abstract int itemLayout();

    /** Binds what is particular to the row kind: a name or a thumbnail. */
    protected abstract void bindItem(View row, SpecialPathTrashItem file);

    private RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout(), parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                SpecialPathTrashItem file = files.get(position);
                // The subclass binds its part first, then the shared check box and size.
                bindItem(holder.itemView, file);
                bindCommon(holder.itemView, file);
            }

            @Override
            public int getItemCount() {
                return files.size();
            }
        };
    }

    /** Opens a file of the list in a viewer. */
    protected abstract void open(SpecialPathTrashItem file);

    /** Binds the check box and size shared by both row kinds; the row opens, the box ticks. */
    private void bindCommon(View row, final SpecialPathTrashItem file) {
        final CheckBox check = row.findViewById(R.id.trash_check);
        // Clearing any checked-change listener means setChecked on a recycled row cannot trigger
        // one.
        check.setOnCheckedChangeListener(null);
        // Tick state comes from selected, not from the recycled view.
        check.setChecked(selected.contains(file));
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled when the click arrives, so isChecked is the new
                // state.
                if (check.isChecked()) {
                    selected.add(file);
                } else {
                    selected.remove(file);
                }
                updateState();
            }
        });
        ((android.widget.TextView) row.findViewById(R.id.trash_size)).setText(SystemInfoUtils.formatSize(file.size, true));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(file);
            }
        });
    }

    protected void updateState() {
        // Called before the view exists (and by check clicks), so it returns until the views are
        // bound.
        if (deleteButton == null) return;
        deleteButton.setEnabled(!selected.isEmpty());
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int count = 0;
        // Iterates over a copy of selected, which is cleared afterwards. Example: a 50 MB group
        // with 10 MB and 5 MB files ticked ends at 35 MB with two fewer children.
        for (SpecialPathTrashItem file : new ArrayList<>(selected)) {
            file.delete();
            files.remove(file);
            item.getChildren().remove(file);
            item.size -= file.size;
            count++;
        }
        selected.clear();
        // Taken from this pass only. The button is disabled while nothing is ticked, so a pass
        // normally has a nonzero count.
        changed = count > 0;
        // Rows are rebound from files, which no longer holds the deleted entries.
        adapter.notifyDataSetChanged();
        updateState();
        Toast.makeText(getContext(), getString(R.string.trash_deleted, count), Toast.LENGTH_SHORT).show();
    }

    /**
     * The group with the deleted files taken out, or null when nothing was deleted.
     */
    public SpecialPathTrashItem buildResultItem() {
        // Returns the same group object whose children and size onClick changed.
        return changed ? item : null;
    }
}
