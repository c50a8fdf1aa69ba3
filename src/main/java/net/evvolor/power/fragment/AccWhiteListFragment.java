/*
 * Lists the apps passed in through the fragment arguments, each with a checkbox that shows whether
 * its package name is in the user whitelist kept by PowerPrefs. onCreate reads the app list from
 * the arguments and copies the stored whitelist into a mutable HashSet. onCreateView turns each
 * AppInfo into an AppItem row with an icon and a checked flag, then attaches an AppAdapter. Each
 * tap flips the row's checkbox and adds the package to the in-memory set or removes it. The set is
 * written back to PowerPrefs only in onDestroyView.
 */
package net.evvolor.power.fragment;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.evvolor.power.R;
import net.evvolor.power.model.AppInfo;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.view.toast.ToastUtils;

public class AccWhiteListFragment extends BaseFragment implements AdapterView.OnItemClickListener {


    private List<AppInfo> apps;
    private Set<String> whiteList;

    /**
     * Needs onCreate to have run first, because whiteList must already be filled, and needs an
     * attached activity for the PackageManager. The whitelist flag is computed once here, so later
     * changes to the row go through the AppItem and not through this method.
     */
    private ArrayList<AppItem> buildItems(List<AppInfo> items) {

        ArrayList<AppItem> appItems = new ArrayList<>();

        PackageManager pm = getActivity().getPackageManager();

        for (AppInfo item : items) {
            AppItem appItem = new AppItem();
            appItem.name = item.name;
            appItem.packageName = item.packageName;
            // May be null when the package can't be resolved; getView clears the image for such
            // rows.
            appItem.icon = loadIcon(pm, appItem.packageName);
            if (whiteList.contains(item.packageName))
                appItem.inWhiteList = true;

            appItems.add(appItem);

        }
        return appItems;
    }

    /**
     * The list is stored under "pkg_list", the same key onCreate reads back. It is passed as an
     * ArrayList, which is Serializable.
     */
    public static AccWhiteListFragment newInstance(ArrayList<AppInfo> apps) {

        AccWhiteListFragment fragment = new AccWhiteListFragment();
        Bundle args = new Bundle();
        args.putSerializable("pkg_list", apps);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any exception, such as the package no longer being installed, gives a null icon instead of
     * stopping the whole list from building.
     */
    public Drawable loadIcon(PackageManager pm, String pkgName) {

        try {
            return pm.getApplicationInfo(pkgName, 0).loadIcon(pm);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // apps is null when nothing was stored under "pkg_list". In that case onCreateView returns
        // an empty ListView with no adapter and no click listener.
        apps = (ArrayList<AppInfo>) getArguments().getSerializable("pkg_list");
        // Copied into a HashSet so that taps can add and remove entries. Duplicate package names
        // collapse to one entry.
        whiteList = new HashSet<>(PowerPrefs.getUserAccWhite(getActivity()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setSelector(R.drawable.dbshare_item_background);
        listView.setDivider(getResources().getDrawable(R.drawable.divider));
        listView.setDividerHeight(1);
        if (apps != null) {
            listView.setAdapter(new AppAdapter(buildItems(apps)));
            listView.setOnItemClickListener(this);
        }
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This is the only place the edited whitelist is saved, so changes made in the list are
        // persisted when the view is torn down, not on each tap.
        PowerPrefs.setUserAccWhite(getActivity(), whiteList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The tag is the ViewHolder that getView attaches, so the clicked view must be a row made
        // by AppAdapter.
        AppAdapter.ViewHolder viewHolder = (AppAdapter.ViewHolder) view.getTag();
        AppAdapter adapter = (AppAdapter) parent.getAdapter();
        AppItem item = adapter.getItem(position);

        // The new checkbox state is copied into the AppItem so that a recycled row gets the right
        // state again from getView's setChecked call.
        viewHolder.toggle.toggle();
        item.inWhiteList = viewHolder.toggle.isChecked();

        String addedText = item.name + " " + getString(R.string.settings_acc_whitelist_add);
        String removedText = item.name + " " + getString(R.string.settings_acc_whitelist_remove);

        // Set semantics make a repeated add or a remove of a missing entry harmless. The toast
        // names the app and says which way it changed.
        if (item.inWhiteList) {
            ToastUtils.show(getContext(), addedText, Toast.LENGTH_SHORT, 5);
            whiteList.add(item.packageName);
        } else {
            whiteList.remove(item.packageName);
            ToastUtils.show(getContext(), removedText, Toast.LENGTH_SHORT, 5);
        }
    }

    /**
     * Reuses the AppInfo fields name, packageName and icon, and adds the row's whitelist state.
     */
    private class AppItem extends AppInfo {

        boolean inWhiteList;
    }

    /**
     * Uses the view-holder pattern: each inflated row keeps its child views in a tag, so
     * findViewById runs only once per row.
     */
    private class AppAdapter extends BaseAdapter {
        private final ArrayList<AppItem> items;
        private final LayoutInflater inflater;

        public AppAdapter(ArrayList<AppItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(AccWhiteListFragment.this.getActivity());
        }

        @Override
        public AppItem getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, because the list is never reordered.
            return position;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New rows are inflated and given a holder. A recycled convertView reuses the holder
            // stored in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.acc_app_config, null);
                convertView.setTag(viewHolder = new ViewHolder());

                viewHolder.icon = convertView.findViewById(R.id.app_icon);
                viewHolder.title = convertView.findViewById(R.id.title);
                viewHolder.toggle = convertView.findViewById(R.id.acc_config_switch_btn);
                viewHolder.packageName = convertView.findViewById(R.id.app_pkg_name);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            AppItem item = getItem(i);
            Drawable icon = item.icon;
            // A missing icon is set explicitly to null so that a recycled row doesn't keep the
            // previous app's icon.
            if (null != icon)
                viewHolder.icon.setImageDrawable(icon);
            else
                viewHolder.icon.setImageDrawable(null);

            viewHolder.title.setText(item.name);
            viewHolder.toggle.setChecked(item.inWhiteList);
            viewHolder.packageName.setText(item.packageName);

            return convertView;
        }

        class ViewHolder {
            ImageView icon;// 应用图标
            TextView title;// 应用名称

            TextView packageName;// 包名
            CheckBox toggle;// 白名单开关


        }
    }
}
