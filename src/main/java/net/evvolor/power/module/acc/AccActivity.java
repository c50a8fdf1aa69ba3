/*
 * Keeps one list of scanned apps that the adapter, the whitelist fragment and the force-stop run
 * all read, and changes it only on the main thread. Each scan runs on a fresh thread and swaps its
 * whole result in, with the start button disabled until then. Reports from the run arrive through
 * the callback methods, and each one moves its work onto the main thread. The end of a run starts
 * a new scan. The connected receiver is registered in onCreate and unregistered in onDestroy.
 */
package net.evvolor.power.module.acc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;
import net.evvolor.power.fragment.AccWhiteListFragment;
import net.evvolor.power.model.AppInfo;
import net.evvolor.power.util.SystemInfoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory boost through the accessibility force-stop (opened by the battery saver). Lists the
 * running apps that ProcessScanner finds, with label, icon and memory, ticked unless whitelisted or
 * protected; a tap on a row flips its tick. The menu opens AccWhiteListFragment over the list; when
 * it closes the list is scanned again, so the saved whitelist applies. The button force-stops the
 * ticked apps through AccJobDispatcher. While the service is not running the button sends the
 * user through OpenAccessibilityActivity first, and the run starts once that reports the service
 * connected (action.accessibility_connected).
 */
public class AccActivity extends BaseActivity implements AccJobDispatcher.AccJobCallback {

    /**
     * Only showItems fills this list, on the main thread. The user's ticks live in these items, so
     * a rescan replaces any manual ticks with the scanner's.
     */
    private final List<ProcessItem> items = new ArrayList<>();
    private ProcessAdapter adapter;
    private TextView summaryText;
    private Button startButton;
    private View whiteListContainer;
    /**
     * Set when the start button had to send the user to switch the service on. The connected
     * broadcast starts the run only while this is set, and clears it, so a repeated broadcast
     * starts no second run.
     */
    private boolean waitingForService = false;
    /**
     * Apps stopped in the current run. startJob resets it, and onAppStopEnd counts on the main
     * thread for the closing toast.
     */
    private int stoppedCount;

    private final BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (waitingForService) {
                waitingForService = false;
                startJob();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc);
        setTitle(R.string.acc_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        summaryText = findViewById(R.id.total_mem);
        startButton = findViewById(R.id.kill);
        whiteListContainer = findViewById(R.id.frame_container);
        ListView list = findViewById(R.id.acc_list);
        adapter = new ProcessAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap flips the item's own flag, and AccJobDispatcher later reads exactly
                // these flags to choose what to stop.
                ProcessItem item = items.get(position);
                item.selected = !item.selected;
                adapter.notifyDataSetChanged();
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartClicked();
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // The whitelist fragment saved its set as its view went: scan again under it.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                whiteListContainer.setVisibility(View.GONE);
                scan();
            }
        });
        IntentFilter filter = new IntentFilter("action.accessibility_connected");
        ReceiverUtils.registerPackageReceiver(this, connectedReceiver, filter);
        scan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(connectedReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_acc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_acc) {
            showWhiteList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new scanner each time: a scanner reads the policy, the whitelist included, when made.
     */
    private void scan() {
        summaryText.setText(R.string.acc_scanning);
        // The button stays off until showItems has the new list, so a run cannot start on a list
        // that is being replaced.
        startButton.setEnabled(false);
        // The worker holds the application context rather than the activity.
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result comes back through runOnUiThread and is never written into items from
                // this worker thread.
                final List<ProcessItem> found = new ProcessScanner(appContext)
                        .scan(appContext, true, true, true, false, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showItems(found);
                    }
                });
            }
        }).start();
    }

    private void showItems(List<ProcessItem> found) {
        // The contents are replaced in place, so the adapter stays bound to the same list object.
        items.clear();
        items.addAll(found);
        adapter.notifyDataSetChanged();
        // Summed in a long. For example, apps of 40960 KB and 20480 KB give 61440 KB, and
        // formatSize receives 62914560 bytes.
        long memory = 0;
        for (ProcessItem item : items) {
            memory += item.memory;
        }
        // memory is in KB
        summaryText.setText(getString(R.string.acc_summary, items.size(),
                SystemInfoUtils.formatSize(memory * 1024, true)));
        startButton.setEnabled(true);
    }

    private void showWhiteList() {
        ArrayList<AppInfo> apps = new ArrayList<>();
        for (ProcessItem item : items) {
            // Only the name and package are set here; the icon stays unset.
            AppInfo app = new AppInfo();
            app.name = item.label;
            app.packageName = item.packageName;
            apps.add(app);
        }
        // The container is shown before the fragment goes in. The back stack listener hides it
        // again once the entry is popped.
        whiteListContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, AccWhiteListFragment.newInstance(apps))
                .addToBackStack(null)
                .commit();
    }

    private void onStartClicked() {
        // Without a connected service the run is deferred: the flag makes connectedReceiver call
        // startJob once the connected broadcast arrives.
        if (!AccessibilityServiceImpl.isServiceRunning()) {
            waitingForService = true;
            startActivity(new Intent(this, OpenAccessibilityActivity.class));
            return;
        }
        startJob();
    }

    private void startJob() {
        // The button stays disabled until the rescan after onAccFinish enables it again. dispatch
        // copies the ticked items into its own list, so that rescan does not change the running
        // job's list.
        startButton.setEnabled(false);
        stoppedCount = 0;
        AccJobDispatcher.dispatch(this, items, this);
    }

    /**
     * A linear search over the current list. A package that is no longer in it is shown by its
     * package name.
     */
    private String labelOf(String packageName) {
        for (ProcessItem item : items) {
            if (item.packageName.equals(packageName)) {
                return item.label;
            }
        }
        return packageName;
    }

    @Override
    public void onAppStopBegin(final String packageName) {
        // Callbacks may arrive on worker threads, so each one touches views and fields only inside
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                summaryText.setText(getString(R.string.acc_stopping, labelOf(packageName)));
            }
        });
    }

    @Override
    public void onAppStopEnd(String packageName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count is kept on the main thread, where onAccFinish reads it for the toast.
                stoppedCount++;
            }
        });
    }

    @Override
    public void onAppFail(final String packageName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                summaryText.setText(getString(R.string.acc_stop_failed, labelOf(packageName)));
            }
        });
    }

    @Override
    public void onProgress(final long finished, final long total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, finished 3 and total 7 fill the progress string with 3 and 7.
                summaryText.setText(getString(R.string.acc_progress, finished, total));
            }
        });
    }

    /**
     * The list is scanned again afterwards, so the stopped apps leave it.
     */
    @Override
    public void onAccFinish(final boolean finished) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A false finished means the run ended early; the toast still reports how many
                // apps were stopped.
                String text = finished ? getString(R.string.acc_finished, stoppedCount)
                        : getString(R.string.acc_unfinished, stoppedCount);
                Toast.makeText(AccActivity.this, text, Toast.LENGTH_SHORT).show();
                scan();
            }
        });
    }

    private class ProcessAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ProcessItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field is set again to replace the previous item's icon,
            // texts and tick.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_acc_process, parent, false);
            // The 1024L below keeps the byte count in long arithmetic.
            ProcessItem item = getItem(position);
            ((ImageView) row.findViewById(R.id.item_icon)).setImageDrawable(item.icon);
            ((TextView) row.findViewById(R.id.item_title)).setText(item.label);
            ((TextView) row.findViewById(R.id.item_size)).setText(
                    SystemInfoUtils.formatSize(item.memory * 1024L, true));
            ((CheckBox) row.findViewById(R.id.item_check)).setChecked(item.selected);
            return row;
        }
    }
}
