/*
 * Browses a folder tree rooted at the EXTRA_PATH path, or at "/" when none is given. onCreate
 * builds the list adapter, loads the MIME table and shows the root. showDir records currentDir and
 * refills the adapter; onItemClick and onBackPressed read currentDir to step down into a folder or
 * back up, stopping at rootDir. Tapping a file sends an ACTION_VIEW intent typed from the name's
 * MIME type.
 */
package net.evvolor.power.module.clean.fileexplorer.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;
import net.evvolor.power.module.clean.fileexplorer.filemanager.mime.FileUtils;
import net.evvolor.power.module.clean.fileexplorer.filemanager.mime.MimeTypeRegistry;
import net.evvolor.power.module.clean.fileexplorer.filemanager.mime.MimeTypesXmlParser;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.SystemInfoUtils;

/**
 * Browses the folder given in TRASH_FILE_PATH under the TRASH_FILE_DESP text: folders open in
 * place, back goes up to that folder, files open in another app by their MIME type.
 */
public class FileManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_PATH = "org.openintents.extra.TRASH_FILE_PATH";
    public static final String EXTRA_DESP = "org.openintents.extra.TRASH_FILE_DESP";

    private File rootDir;
    private File currentDir;
    private TextView pathText;
    private TextView emptyText;
    private ArrayAdapter<File> adapter;
    private MimeTypeRegistry mimeTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);
        setTitle(R.string.fm_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((TextView) findViewById(R.id.fm_desp)).setText(getIntent().getStringExtra(EXTRA_DESP));
        pathText = findViewById(R.id.fm_path);
        emptyText = findViewById(R.id.fm_empty);
        ListView list = findViewById(R.id.fm_list);
        // ArrayAdapter fills text1 from toString; getView then overwrites text1 with the bare name
        // and fills text2 with a folder's entry count or a file's size.
        adapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                File file = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(file.getName());
                String info;
                if (file.isDirectory()) {
                    // list() runs on each bind and returns null for an unreadable folder, which is
                    // then shown as 0 entries.
                    String[] names = file.list();
                    info = getString(R.string.fm_folder_info, names == null ? 0 : names.length);
                } else {
                    info = SystemInfoUtils.formatSize(file.length(), true);
                }
                ((TextView) view.findViewById(android.R.id.text2)).setText(info);
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Any parse failure falls back to a fresh registry, so the screen still opens without the
        // XML table.
        try {
            mimeTypes = new MimeTypesXmlParser().parse(getResources().getXml(R.xml.mimetypes));
        } catch (Exception e) {
            mimeTypes = new MimeTypeRegistry();
        }

        String path = getIntent().getStringExtra(EXTRA_PATH);
        rootDir = new File(path == null ? "/" : path);
        showDir(rootDir);
    }

    private void showDir(File dir) {
        currentDir = dir;
        pathText.setText(dir.getAbsolutePath());
        // listFiles returns null when dir is unreadable or not a folder; the empty array keeps
        // sorting and the adapter working and shows the empty text.
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        // Folders first, then files, each by name.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Example: folder "b" sorts before file "A.txt"; files "a.txt" and "B.txt" are
                // compared ignoring case, so a.txt comes first.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        adapter.clear();
        adapter.addAll(files);
        emptyText.setVisibility(files.length == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = adapter.getItem(position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            openFile(file);
        }
    }

    private void openFile(File file) {
        String type = mimeTypes.getMimeType(file.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtils.toUri(file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checking first means an unhandled type only shows a toast instead of startActivity
        // throwing ActivityNotFoundException.
        if (ActivityLauncher.canResolveIntent(this, intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.pts_no_app_can_be_used, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        File parent = currentDir.getParentFile();
        // Absolute forms are compared so a relative root still matches; at the root, or when there
        // is no parent, back leaves the activity.
        if (!currentDir.getAbsoluteFile().equals(rootDir.getAbsoluteFile()) && parent != null) {
            showDir(parent);
        } else {
            super.onBackPressed();
        }
    }
}
