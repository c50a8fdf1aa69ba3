package net.evvolor.power.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.model.AppInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * App manager: the apps the user installed (system apps cannot be removed), by name, each with its
 * icon and package. A tap on a row opens the system's app-info screen of that app, its button the
 * system's uninstall screen. The list is read again each time the screen comes back, so an app
 * removed meanwhile is gone.
 */
public class AppMgrActivity extends BaseActivity {

    private final List<AppInfo> apps = new ArrayList<>();
    private AppAdapter adapter;
    private TextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_mgr);
        setTitle(R.string.app_mgr_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        countView = findViewById(R.id.app_mgr_count);
        ListView list = findViewById(R.id.app_list);
        adapter = new AppAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", apps.get(position).packageName, null)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadApps();
    }

    private void loadApps() {
        PackageManager pm = getPackageManager();
        apps.clear();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.packageName = info.packageName;
            app.name = info.loadLabel(pm).toString();
            apps.add(app);
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, (a, b) -> collator.compare(a.name, b.name));
        countView.setText(getString(R.string.app_mgr_count, apps.size()));
        adapter.notifyDataSetChanged();
    }

    private class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_mgr, parent, false);
            final AppInfo app = getItem(position);
            if (app.icon == null) {
                // Loaded when first shown: reading every icon up front is slow.
                try {
                    app.icon = getPackageManager().getApplicationIcon(app.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    app.icon = getPackageManager().getDefaultActivityIcon();
                }
            }
            ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(app.icon);
            ((TextView) row.findViewById(R.id.app_name)).setText(app.name);
            ((TextView) row.findViewById(R.id.app_package)).setText(app.packageName);
            row.findViewById(R.id.app_uninstall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_DELETE,
                            Uri.fromParts("package", app.packageName, null)));
                }
            });
            return row;
        }
    }
}
