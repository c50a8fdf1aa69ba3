package net.evvolor.power.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import net.evvolor.power.R;

/**
 * The base of the app's screens. Hooks, in the order they run: initWindow (window look, before the
 * content), checkPermissions (after creation; onPermissionsChecked follows the system's answer) and
 * onContentReady (right after each setContentView). A screen without an action bar says so in
 * hasActionBar; the action bar's up button takes the back path.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!hasActionBar()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        initWindow();
        checkPermissions();
    }

    protected boolean hasActionBar() {
        return true;
    }

    /** Colours the status bar like the action bar. */
    protected void initWindow() {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    protected void checkPermissions() {
    }

    /** Runs once the permissions asked for in checkPermissions are answered. */
    protected void onPermissionsChecked() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionsChecked();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentReady();
    }

    protected void onContentReady() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
