/*
 * Locks the screen on launch when this app's device admin is active, and otherwise asks the user
 * to enable it. onCreate calls lockScreen at once, and an active admin locks and finishes with no
 * UI. Without admin rights, a dialog offers the system add-admin screen for OneKeyLockReceiver,
 * and each way out of the dialog finishes the activity. Once admin is granted,
 * OneKeyLockReceiver.onEnabled starts this activity again, and that run locks.
 */
package net.evvolor.power.module.shortcut;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import net.evvolor.power.activity.BaseActivity;
import net.evvolor.power.manager.MessageDialog;

public class OneKeyLockActivity extends BaseActivity {
    /**
     * Overridden with an empty body, so this activity adds no window setup of its own.
     */
    @Override
    protected void initWindow() {
    }

    private void lockScreen(final Context context) {
        // Used both for the isAdminActive check and as EXTRA_DEVICE_ADMIN, so the admin the user
        // enables is the one checked on the next launch.
        final ComponentName adminComponent =
                new ComponentName(context, OneKeyLockReceiver.class);

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            devicePolicyManager.lockNow();
            MobclickAgent.onEvent(this, "lock_click");
            finish();
        } else {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(2131755383);
            dialog.setMessageRes(2131755273);
            dialog.setNegativeButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            getString(2131755274));
                    // When nothing handles ACTION_ADD_DEVICE_ADMIN, a toast is shown instead of
                    // the launch.
                    if (OneKeyLockReceiver.isIntentResolvable(context, intent)) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(OneKeyLockActivity.this,
                                "No support!", Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
            dialog.setPositiveButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Finishes on any dismissal, including back or a touch outside, so the activity does
            // not remain once the dialog is gone.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockScreen(this);
    }
}
