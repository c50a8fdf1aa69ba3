/*
 * Robolectric tests of SplashActivity started the way the launcher starts it, each in a fresh app
 * where no consent has been stored yet, so the consent dialog appears on every launch. One test
 * checks the dialog's content, one declines and one agrees. The agreeing test also saves two PNG
 * screenshots through writePicture, the first with the dialog drawn centred over the splash
 * window.
 */
package net.evvolor.power.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.service.ChargedService;
import net.evvolor.power.util.PowerPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher opens the splash, which asks for consent on a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * setup() drives the activity through create, start and resume until it is visible, so the
     * consent dialog is already showing when this returns.
     */
    private ActivityController<SplashActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    @Test
    public void firstRunShowsConsentDialogWithTermsAndTwoButtons() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CharSequence text = ((TextView) dialog.findViewById(R.id.dialog_message)).getText();
        assertTrue(text.toString().contains(dialog.getContext().getString(R.string.terms_privacy_content)));
        // The negative-id view carries the confirm label and the positive-id view the stop-using
        // label; the click tests below rely on exactly this pairing of ids.
        assertEquals(dialog.getContext().getString(R.string.confirm),
                ((TextView) dialog.findViewById(R.id.dialog_negative)).getText().toString());
        assertEquals(dialog.getContext().getString(R.string.stop_using),
                ((TextView) dialog.findViewById(R.id.dialog_positive)).getText().toString());
    }

    @Test
    public void stopUsingFinishesWithoutConsent() {
        SplashActivity splash = launch().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(PowerPrefs.isUserAgree(splash));
        // Null means the splash started no activity before finishing.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Agreeing stores consent, starts the battery service and opens home. This is also the README's
     * start command: it writes what the screen shows to target/start-splash.png and start-home.png.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void agreeingStoresConsentStartsServiceAndOpensHome() throws Exception {
        SplashActivity splash = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picture is taken before the click, while the dialog still covers the splash.
        writePicture(splash.getWindow().getDecorView(), dialog.getWindow().getDecorView(), "start-splash.png");
        dialog.findViewById(R.id.dialog_negative).performClick();
        assertTrue(PowerPrefs.isUserAgree(splash));
        assertTrue(splash.isFinishing());
        assertEquals(ChargedService.class.getName(),
                shadowOf(splash.getApplication()).getNextStartedService().getComponent().getClassName());
        // Home is then built from this very intent, so its picture shows the screen the splash
        // actually asked for.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeProActivity.class.getName(), home.getComponent().getClassName());
        HomeProActivity activity = Robolectric.buildActivity(HomeProActivity.class, home).setup().get();
        writePicture(activity.getWindow().getDecorView(), null, "start-home.png");
    }

    /**
     * Draws screen into a bitmap of its own laid-out size, then draws overlay centred on top; for
     * a 1080x1920 screen and a 900x600 dialog the canvas moves by (90, 660). A zero width or
     * height makes createBitmap throw, and the target directory must already exist or the stream
     * cannot open.
     */
    private static void writePicture(View screen, View overlay, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (overlay != null) {
            canvas.translate((screen.getWidth() - overlay.getWidth()) / 2f, (screen.getHeight() - overlay.getHeight()) / 2f);
            overlay.draw(canvas);
        }
        try (FileOutputStream stream = new FileOutputStream(new File("target", name))) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
