package net.evvolor.power.module.clean;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import net.evvolor.power.R;
import net.evvolor.power.module.clean.cache.FileUtils;
import net.evvolor.power.module.clean.model.SpecialPathTrashItem;

/**
 * The music (flag 3) and file (flag 7) tabs: a list of names and sizes. An audio file opens in a
 * player; a row of the file tab ticks its box.
 */
public class TrashFileFragment extends BaseTrashFragment {

    public static TrashFileFragment newInstance(SpecialPathTrashItem item) {
        TrashFileFragment fragment = new TrashFileFragment();
        fragment.setArguments(args(item));
        return fragment;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    protected void open(SpecialPathTrashItem file) {
        if (file.flags == 3) {
            FileUtils.openFile(new File(file.path), getActivity(), 3);
        } else {
            if (!selected.remove(file)) {
                selected.add(file);
            }
            adapter.notifyDataSetChanged();
            updateState();
        }
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trash_file, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                SpecialPathTrashItem file = files.get(position);
                ((TextView) holder.itemView.findViewById(R.id.trash_name)).setText(new File(file.path).getName());
                bindCommon(holder.itemView, file);
            }

            @Override
            public int getItemCount() {
                return files.size();
            }
        };
    }
}
