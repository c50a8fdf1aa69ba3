package net.evvolor.power.module.reward;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.view.toast.ToastUtils;

/**
 * Opens Alipay's scanner page on a payment code (the part after https://qr.alipay.com/), or
 * toasts when no installed app takes the link.
 */
public class AlipayHelper {

    public static void openPayCode(Activity activity, String code) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "alipayqr://platformapi/startapp?saId=10000007&qrcode="
                        + Uri.encode("https://qr.alipay.com/" + code)));
        if (ActivityLauncher.canResolveIntent(activity, intent)) {
            activity.startActivity(intent);
        } else {
            ToastUtils.show(activity, "未安装支付宝～", Toast.LENGTH_SHORT, 6);
        }
    }
}
