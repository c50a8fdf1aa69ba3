/*
 * Plugs into BaseTrashFragment through four overrides: a three-column grid manager, the thumbnail
 * row layout, a Glide binding per row, and what a tap opens.
 */
package net.evvolor.power.module.clean;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;

import net.evvolor.power.R;
import net.evvolor.power.activity.ImagesWatchActivity;
import net.evvolor.power.module.clean.cache.FileUtils;
import net.evvolor.power.module.clean.model.SpecialPathTrashItem;

/**
 * The picture (flag 2) and video (flag 5) tabs: a grid of thumbnails. A picture opens in
 * ImagesWatchActivity, a video in a player.
 */
public class TrashImageFragment extends BaseTrashFragment {

    public static TrashImageFragment newInstance(SpecialPathTrashItem item) {
        TrashImageFragment fragment = new TrashImageFragment();
        fragment.setArguments(args(item));
        return fragment;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getContext(), 3);
    }

    @Override
    protected void open(SpecialPathTrashItem file) {
        // Only flag 5 goes to the player; every other flag, not just 2, goes to the image viewer.
        if (file.flags == 5) {
            FileUtils.openFile(new File(file.path), getActivity(), 5);
        } else {
            Intent intent = new Intent(getActivity(), ImagesWatchActivity.class);
            // The viewer is handed a one-element array holding only this item's path.
            intent.putExtra(ImagesWatchActivity.IMAGE_PATHS, new String[]{file.path});
            startActivity(intent);
        }
    }

    @Override
    protected int itemLayout() {
        return R.layout.item_trash_image;
    }

    @Override
    protected void bindItem(View row, SpecialPathTrashItem file) {
        // Glide is bound to this fragment, so loads follow its lifecycle; centerCrop fills the
        // thumbnail view and crops whatever overflows.
        Glide.with(TrashImageFragment.this).load(file.path).centerCrop()
                .into((ImageView) row.findViewById(R.id.trash_thumb));
    }
}
