package net.evvolor.power.module.clean;

import android.view.View;
import android.widget.TextView;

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
    protected int itemLayout() {
        return R.layout.item_trash_file;
    }

    @Override
    protected void bindItem(View row, SpecialPathTrashItem file) {
        ((TextView) row.findViewById(R.id.trash_name)).setText(new File(file.path).getName());
    }
}
