/*
 * Checks the image pager. It writes three small PNG files to the mounted volume and passes their
 * paths in the IMAGE_PATHS extra, then asserts the 1-based "n/total" label as the page changes. A
 * second case starts the activity with no extras and expects it to finish.
 */
package net.evvolor.power.module.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.activity.ImagesWatchActivity;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.view.HackyViewPager;
import net.evvolor.power.view.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The image viewer: pages through the given pictures with an "n/total" label.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesWatchActivityTest {

    /**
     * CleanStorage.file makes an empty file and its folder, and the stream then overwrites it with
     * a real 8×8 PNG so the viewer has a decodable picture.
     */
    private static String picture(String name) throws Exception {
        File f = CleanStorage.file("pics/" + name, 0);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void pagesThroughThePicturesShowingPosition() throws Exception {
        CleanStorage.mount();
        String[] paths = {picture("a.png"), picture("b.png"), picture("c.png")};
        Intent intent = new Intent(AppBootstrap.getContext(), ImagesWatchActivity.class)
                .putExtra(ImagesWatchActivity.IMAGE_PATHS, paths);
        ImagesWatchActivity activity = Robolectric.buildActivity(ImagesWatchActivity.class, intent).setup().get();
        HackyViewPager pager = activity.findViewById(R.id.pager);
        TextView index = activity.findViewById(R.id.tv_index);

        assertEquals("1/3", index.getText().toString());
        assertTrue(pager.getChildAt(0) instanceof PhotoView);
        // Page index 2 is the third picture, so the label must read "3/3"; the page-change
        // callback only runs once the main looper is idled.
        pager.setCurrentItem(2);
        CleanStorage.idle();
        assertEquals("3/3", index.getText().toString());
    }

    @Test
    public void withoutPicturesTheViewerCloses() {
        // No IMAGE_PATHS extra is given, so the activity has nothing to show and must finish
        // during setup.
        ImagesWatchActivity activity = Robolectric.buildActivity(ImagesWatchActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
