/*
 * Tests ZhiActivity, whose toggle switches between two QR sets and whose Save acts on the set
 * shown. For the second set, Save starts an alipayqr link with the code in its query. For the
 * first, it shows a toast, writes the QR image to app storage and to the picture album, and then
 * starts the WECHAT scanner. Apps count as present when activities and intent filters are added to
 * the shadow package manager; with none added, Save shows a not-installed toast for each set.
 * Resource ids are compared as raw integers.
 */
package net.evvolor.power.module.reward;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import net.evvolor.power.MainLooper;
import net.evvolor.power.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The reward page: the toggle switches the set shown, and Save acts on the set shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ZhiActivityTest {

    /**
     * The component Save starts for the first set; the shortcut extra on that intent is checked
     * below.
     */
    private static final ComponentName WECHAT = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");

    /**
     * The application's package manager shadow, through which each test declares the apps
     * installed.
     */
    private final ShadowPackageManager packages =
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    private static int shownQr(ZhiActivity zhi) {
        // Returns the drawable resource id the qr ImageView was created from.
        return shadowOf(((ImageView) zhi.findViewById(R.id.qr)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void toggleSwitchesTheSetAndSaveFollowsIt() throws Exception {
        packages.addActivityIfNotPresent(WECHAT);
        // Registers WECHAT as an installed activity answering ACTION_VIEW.
        packages.addIntentFilterForActivity(WECHAT, new IntentFilter(Intent.ACTION_VIEW));
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "com.alipay.Scan");
        packages.addActivityIfNotPresent(alipay);
        IntentFilter alipayLinks = new IntentFilter(Intent.ACTION_VIEW);
        // The alipayqr scheme on the filter lets the link intent Save builds resolve to this
        // component.
        alipayLinks.addDataScheme("alipayqr");
        packages.addIntentFilterForActivity(alipay, alipayLinks);

        ZhiActivity zhi = Robolectric.buildActivity(ZhiActivity.class).setup().get();
        // The page opens on the first set.
        assertEquals(2131231136, shownQr(zhi));

        zhi.findViewById(R.id.toggle).performClick();
        assertEquals(2131231130, shownQr(zhi));
        assertEquals(zhi.getString(2131755507), ((TextView) zhi.findViewById(R.id.title)).getText().toString());
        zhi.findViewById(R.id.save).performClick();
        Intent pay = shadowOf(zhi).getNextStartedActivity();
        // For the second set, Save starts the link at once; the scheme and the qrcode query
        // parameter carry the code.
        assertEquals("alipayqr", pay.getData().getScheme());
        assertEquals("https://qr.alipay.com/YOUR_ALIPAY_CODE", pay.getData().getQueryParameter("qrcode"));

        // A second toggle returns to the first set, so the toggle alternates between the two.
        zhi.findViewById(R.id.toggle).performClick();
        assertEquals(2131231136, shownQr(zhi));
        assertEquals(zhi.getString(2131755058), ((TextView) zhi.findViewById(R.id.title)).getText().toString());
        zhi.findViewById(R.id.save).performClick();
        // The toast is read straight after the click, before the background save has finished.
        assertEquals(zhi.getString(2131755102), ShadowToast.getTextOfLatestToast());
        // The scanner starts only after the image has been written off the main thread, so the
        // test polls for it.
        Intent scanner = awaitStarted(zhi);
        assertEquals(WECHAT, scanner.getComponent());
        assertTrue(scanner.getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false));

        // One copy of the image is written to the app's external file_img directory.
        File png = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("file_img"), "weixin_qa.png");
        assertPng(new FileInputStream(png));
        // The album's file, written through MediaStore. Robolectric cannot decode the thumbnail that
        // the helper asks for next, so the helper's catch drops the row; the file stays.
        File[] album = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file, so a single Save writes the album copy once.
        assertEquals(1, album.length);
        assertPng(new FileInputStream(album[0]));
    }

    private static void assertPng(InputStream stream) throws Exception {
        byte[] head = new byte[4];
        try (InputStream in = stream) {
            // A short read fails here, before the header is compared.
            assertEquals(4, in.read(head));
        }
        // 0x89 followed by the letters PNG is the start of the PNG file signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void saveSaysSoWhenTheAppIsMissing() throws Exception {
        ZhiActivity zhi = Robolectric.buildActivity(ZhiActivity.class).setup().get();
        zhi.findViewById(R.id.save).performClick();
        // The first set's toast is awaited, while the second set's below is read right after its
        // click.
        MainLooper.await(() -> "未安装微信～".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("未安装微信～", ShadowToast.getTextOfLatestToast());

        zhi.findViewById(R.id.toggle).performClick();
        zhi.findViewById(R.id.save).performClick();
        assertEquals("未安装支付宝～", ShadowToast.getTextOfLatestToast());
    }

    /** The card is saved off the main thread; the scanner opens when that is done. */
    private static Intent awaitStarted(ZhiActivity zhi) {
        // A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes that intent, so a second call could not fetch it again.
        Intent[] started = new Intent[1];
        MainLooper.await(() -> (started[0] = shadowOf(zhi).getNextStartedActivity()) != null);
        return started[0];
    }
}
