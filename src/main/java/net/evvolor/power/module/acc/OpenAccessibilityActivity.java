/*
 * Gets the user to turn on the accessibility service and reports the outcome. Status 1 counts as
 * already connected: it reports success, may open BatterySavingActivity, and finishes. Status 0 or
 * 2 registers for the service's connect broadcast, opens accessibility settings for a result, and
 * lays a hint overlay over them. Any other status reports failure. The connect broadcast
 * relaunches this activity with a "srvconn" extra; returning from settings without a connection
 * reports failure. Outcomes go out as connected or unconnected broadcasts carrying the "from"
 * extra, and the state is saved through PowerPrefs.
 */
package net.evvolor.power.module.acc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Toast;

import net.evvolor.power.R;
import net.evvolor.power.activity.BatterySavingActivity;
import net.evvolor.power.util.PowerPrefs;

public class OpenAccessibilityActivity extends Activity{
    private boolean accConnected = false;
    private ConnectReceiver connectReceiver;
    /**
     * When true in the launching intent, launchBatterySaving opens BatterySavingActivity.
     */
    public static final String EXTRA_IS_OPEN_PAGE = "extra.is_open_main_page";
    private boolean openMainPage = false;
    private View floatView;
    private WindowManager windowManager;
    /**
     * Copied from the launching intent into every broadcast; -1 when absent.
     */
    private int from;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openMainPage = getIntent().getBooleanExtra(EXTRA_IS_OPEN_PAGE, false);
        from = getIntent().getIntExtra("from", -1);
        int status = AccessibilityServiceImpl.getAccessibilityStatus(getApplicationContext());

        switch (status) {
            case 0:
            case 2:
                // The receiver is registered before settings opens, so a connect broadcast sent
                // while the user is in settings is caught.
                connectReceiver = new ConnectReceiver();
                IntentFilter intentFilter = new IntentFilter("action.accessibility_service_connect");
                ReceiverUtils.registerReceiver(this, connectReceiver, intentFilter);
                // An unconnected broadcast can go out here even though settings is still opened
                // and a later connect may follow.
                if(!AccessibilityServiceImpl.isServiceEnabled(this)) {
                    sendAccessibilityBroadcast(false);
                }
                startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 101);
                // Overlay failures are swallowed so the settings screen is still shown.
                try {
                    showFloatWindow(getApplicationContext());
                }catch (Exception e) {
                }
                break;
            case 1:
                setAccConnected(true);
                sendAccessibilityBroadcast(true);
                launchBatterySaving();
                finish();
                break;
            default:
                setAccConnected(false);
                sendAccessibilityBroadcast(false);
                launchBatterySaving();
                finish();
                Toast.makeText(this, "No support", Toast.LENGTH_SHORT).show();
                break;
        }

    }

    /**
     * In portrait the overlay is a band across the top: full width, with height from
     * lmt_popup_width. In landscape it is a strip down the left side: full height, with that
     * dimension as width. It is removed on tap or after 5000 ms.
     */
    private void showFloatWindow(Context context) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        ;
        params.gravity = Gravity.TOP;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        WindowManager systemWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = systemWindowManager.getDefaultDisplay().getWidth();
        int height = systemWindowManager.getDefaultDisplay().getHeight();

        if (height > width) {
            params.width = width;
            params.height = (int) context.getResources().getDimension(R.dimen.lmt_popup_width);
            params.gravity = Gravity.TOP;
        } else {
            params.width = (int) context.getResources().getDimension(R.dimen.lmt_popup_width);
            params.height = height;
            params.gravity = Gravity.LEFT;
        }

        floatView = LayoutInflater.from(context).inflate(R.layout.floating_windows, null);
        floatView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));


        try {
            windowManager.removeView(floatView);
        } catch (Exception e) {}
        windowManager.addView(floatView, params);
        floatView.findViewById(R.id.top_con_float).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenAccessibilityActivity.this.finishWindowManager();
            }

        });
        // Created in onCreate, so this Handler posts to the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWindowManager();
            }
        }, 5000);
    }

    /**
     * Can be called more than once: after the first call, windowManager is null and removal is
     * skipped.
     */
    public void finishWindowManager() {
        if (windowManager != null) {
            try {
                windowManager.removeView(floatView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        floatView = null;
        windowManager = null;
    }

    private class ConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ChargeAcc", "OpenAccessibilityActivity: onOpen server back" + intent.getAction());
            // The relaunch carries "srvconn", which onNewIntent acts on when the intent is
            // delivered there.
            if("action.accessibility_service_connect".equals(intent.getAction())) {
                setAccConnected(true);
                Intent relaunch = new Intent(OpenAccessibilityActivity.this, OpenAccessibilityActivity.class);
                relaunch.putExtra("srvconn", true);
                relaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(relaunch);
            }
        }
    }


    /**
     * Saves the flag to PowerPrefs as well as to the field.
     */
    private void setAccConnected(boolean accConnected) {
        this.accConnected = accConnected;
        PowerPrefs.setServiceRunning(getApplicationContext(), accConnected);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ChargeAcc", "OpenAccessibilityActivity: Open server activity destroy");
        if(connectReceiver != null) {
            unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
    }

    private void launchBatterySaving() {
        // Does nothing unless EXTRA_IS_OPEN_PAGE was true. Both branches open the same class; only
        // a connected state adds "acc_connect". NEW_TASK is added to the intent.
        if(openMainPage) {
            Intent launchIntent = new Intent();
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(accConnected) {
                launchIntent.setClass(OpenAccessibilityActivity.this, BatterySavingActivity.class);
                launchIntent.putExtra("acc_connect", accConnected);
            }else {
                launchIntent.setClass(OpenAccessibilityActivity.this, BatterySavingActivity.class);
            }
            startActivity(launchIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("ChargeAcc", "OpenAccessibilityActivity: onNewIntent: " + accConnected);
        if(intent.getBooleanExtra("srvconn", false)) {
            setAccConnected(true);
            sendAccessibilityBroadcast(true);
            launchBatterySaving();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ChargeAcc", "OpenAccessibilityActivity: onActivityResult: " + accConnected);
        if(101 == requestCode) {
            finishWindowManager();
            if(!accConnected) {
                sendAccessibilityBroadcast(false);
                launchBatterySaving();
                this.finish();
            }
        }
    }

    /**
     * A successful connection also resets the guide failure time before broadcasting.
     */
    private void sendAccessibilityBroadcast(boolean connected) {
        Intent broadcast = new Intent();
        broadcast.putExtra("from", from);
        if(connected) {
            PowerPrefs.resetGuideFailTime(this);
            broadcast.setAction("action.accessibility_connected");
        }else {
            broadcast.setAction("action.accessibility_unconnected");
        }
        ReceiverUtils.sendPackageBroadcast(this, broadcast);
    }
}
