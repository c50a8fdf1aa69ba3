/*
 * Builds a pinned launcher shortcut for OneKeyLockActivity and hands it to c_2 together with a d_2
 * callback. createShortcut fills a ShortcutInfoCompat from a label, id and icon, and passes the
 * icon and launch intent through f_2. The d_2 overrides show a bottom sheet that asks for the
 * shortcut permission in system settings, toast and record an event when `added` is true, and
 * toast before calling the b_2 delegate's a method. On Q and above the sheet closes the next time
 * this activity is paused.
 */
package net.evvolor.power.module.shortcut;

import a.d.a.a.b_2;
import a.d.a.a.c_2;
import a.d.a.a.d_2;
import a.d.a.a.f_2;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.umeng.analytics.MobclickAgent;
import net.evvolor.power.R;

import java.util.Objects;

import net.evvolor.power.manager.KeyBoardBottomSheetDialog;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.view.toast.ToastUtils;

public class ShortCutHelper {

    /**
     * The cast requires callers to pass an activity; the fixed id "1001" means every call targets
     * the same shortcut.
     */
    public static void addOneKeyLockShortcut(Context context) {
        String name = context.getResources().getString(2131755383);
        String id = "1001";
        int iconRes = 2131231097;
        createShortcut((Activity) context, name, id, iconRes, OneKeyLockActivity.class);
    }

    public static void createShortcut(final Activity context, String name, String id, int iconRes, Class<? extends Activity> target) {
        // These extras travel with the launch, but OneKeyLockActivity as shown reads none of them.
        Intent intent = new Intent(context, target);
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        intent.putExtra("isShortcut", true);

        // The id is the shortcut's identity; a second shortcut with the same id refers to the same
        // entry.
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(name);
        Drawable icon = ResourcesCompat.getDrawable(context.getResources(), iconRes, context.getTheme());
        // requireNonNull makes a missing drawable fail here with a NullPointerException rather
        // than inside f_2.
        f_2.c(builder, Objects.requireNonNull(icon), context, true);

        f_2.d(builder, intent, Intent.ACTION_VIEW);
        ShortcutInfoCompat shortcutInfo = builder.build();

        c_2.b_4.a().c(context, shortcutInfo, true, true, new d_2() {

            @Override
            public void a(boolean dialogShown, int sdkInt, @NonNull b_2 delegate) {
                BottomSheetDialog dialog = new KeyBoardBottomSheetDialog(context);
                // Inflated with a null parent, so layout parameters on the XML root are not
                // applied.
                View root = LayoutInflater.from(context).inflate(2131492914, null);
                dialog.setContentView(root);
                TextView content = root.findViewById(R.id.content);
                Button positiveBtn = root.findViewById(2131296725);
                Button negativeBtn = root.findViewById(2131296715);
                positiveBtn.setText(2131755240);
                content.setText(
                        "已尝试添加到桌面. 若添加失败，请前往系统设置，为此应用打开\"创建桌面快捷方式\"的权限。");
                // Cancel only closes the sheet; the positive button toasts and calls the delegate
                // but leaves the sheet open.
                negativeBtn.setOnClickListener(v -> dialog.dismiss());
                positiveBtn.setOnClickListener(v -> {
                    ToastUtils.show(context, 2131755240, Toast.LENGTH_LONG, 5);
                    delegate.a();
                });

                // Clears the container's background so only the inflated layout's own background
                // shows; skipped when the container is not found.
                FrameLayout dialogContainer = dialog.findViewById(2131296467);
                if (dialogContainer != null) dialogContainer.setBackgroundResource(android.R.color.transparent);
                dialog.show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // supported by Android Q+
                    context.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                        }

                        @Override
                        public void onActivityStarted(@NonNull Activity activity) {
                        }

                        @Override
                        public void onActivityResumed(@NonNull Activity activity) {
                        }

                        @Override
                        public void onActivityPaused(@NonNull Activity activity) {
                            // Closes the sheet when this activity is paused, for example on
                            // leaving for settings, and is then no longer needed.
                            dialog.dismiss();
                            // Unregistering inside the callback makes the listener one-shot, so a
                            // later pause does not dismiss again and the listener stops holding
                            // the dialog.
                            context.unregisterActivityLifecycleCallbacks(this);
                        }

                        @Override
                        public void onActivityStopped(@NonNull Activity activity) {
                        }

                        @Override
                        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                        }

                        @Override
                        public void onActivityDestroyed(@NonNull Activity activity) {
                        }
                    });
                }
            }

            @Override
            public void b(boolean added) {
                // Shown and counted only when the shortcut was added.
                if (added) {
                    ToastUtils.show(context, "更新成功", Toast.LENGTH_LONG, 5);
                    MobclickAgent.onEvent(context, "shortcut_new_c");
                }
            }

            @Override
            public void c(@NonNull Context context, int msg, @NonNull b_2 delegate) {
                ToastUtils.show(context, 2131755240, Toast.LENGTH_LONG, 5);
                delegate.a();
            }
        });
    }

    /**
     * Only logs each broadcast it receives.
     */
    public class ShortcutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChangeLogger.logWarn("ShortcutReceiver", "onReceive: ");
        }
    }
}
