/*
 * Drives the advanced clean screen over a MicroMsg folder tree laid out by openScanned. The first
 * test checks the six group sizes and total, cleans the cache group, and follows the video row to
 * WxFileMgrActivity. The group items are handed over through a SingletonHolder SparseArray. The
 * other tests open the picture tab's file screen, open and delete files there, and check the
 * result intent the screen returns on back. One test does this after the screen is recreated.
 * Sizes are compared as the strings SystemInfoUtils.formatSize produces, so labels match byte
 * counts exactly.
 */
package net.evvolor.power.module.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.evvolor.power.MainLooper;
import net.evvolor.power.R;
import net.evvolor.power.activity.ImagesWatchActivity;
import net.evvolor.power.module.clean.model.SpecialPathTrashItem;
import net.evvolor.power.util.SingletonHolder;
import net.evvolor.power.util.SystemInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The WeChat clean screen over a tencent/MicroMsg tree, and its file tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatCleanTest {

    private File cache;
    private File picture;
    private File voice;

    /**
     * Passing true matches the formatting the screen uses, so a label and an expected count
     * compare as equal strings.
     */
    private static String size(long bytes) {
        return SystemInfoUtils.formatSize(bytes, true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * With an account, a voice file and a picture lie in a per-account folder (MicroMsg/5f1e), which
     * the scanner's table lists under both spellings of "tencent".
     */
    private AdvancedCleanActivity openScanned(boolean withAccount) {
        // The files' byte lengths are picked so each group total is unique: cache 2000, pictures
        // 3000, video 5000, files 600, and with an account voice 400 + 100 and one more picture of
        // 700.
        CleanStorage.mount();
        cache = CleanStorage.file("tencent/MicroMsg/cache/c1.dat", 2000);
        picture = CleanStorage.file("tencent/MicroMsg/WeiXin/p1.jpg", 3000);
        CleanStorage.file("tencent/MicroMsg/video/s1.mp4", 5000);
        CleanStorage.file("tencent/MicroMsg/Download/doc.pdf", 600);
        if (withAccount) {
            voice = CleanStorage.file("tencent/MicroMsg/5f1e/voice2/v1.amr", 400);
            CleanStorage.file("tencent/MicroMsg/5f1e/voice2/v2.aac", 100);
            CleanStorage.file("tencent/MicroMsg/5f1e/image2/p2.png", 700);
        }
        AdvancedCleanActivity activity = Robolectric.buildActivity(AdvancedCleanActivity.class,
                CleanStorage.fromHome(R.id.wx_clean)).setup().get();
        // The scan delivers its groups through the main looper, so the size labels are only filled
        // after idling.
        CleanStorage.idle();
        return activity;
    }

    /** Binds row i of a tab's list, as the tab shows it. */
    private static View row(BaseTrashFragment tab, int i) {
        // The row is created and bound by hand through the adapter, rather than taken from the
        // list's laid-out children, so any position can be reached.
        RecyclerView list = tab.getView().findViewById(R.id.trash_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    @Test
    public void scanShowsSixGroupsCleansCachesAndOpensFileTabs() {
        AdvancedCleanActivity activity = openScanned(false);

        assertEquals(size(2000), text(activity, R.id.wx_size_cache));
        assertEquals(size(0), text(activity, R.id.wx_size_emoji));
        assertEquals(size(3000), text(activity, R.id.wx_size_pic));
        assertEquals(size(0), text(activity, R.id.wx_size_music));
        assertEquals(size(5000), text(activity, R.id.wx_size_video));
        assertEquals(size(600), text(activity, R.id.wx_size_file));
        // The total is the sum of the groups: 2000 + 3000 + 5000 + 600 = 10600, with the empty
        // emoji and music groups adding 0.
        assertEquals(size(10600), text(activity, R.id.wx_total_size));

        activity.findViewById(R.id.wx_clean_btn).performClick();
        // The clean finishes after the click returns, so the test waits until the cache label
        // reads size(0) before it checks the disk.
        MainLooper.await(() -> size(0).equals(text(activity, R.id.wx_size_cache)));
        assertFalse(cache.exists());
        assertTrue(picture.exists());
        // Only the cache group is removed, so the total drops by 2000 to 8600 while the picture
        // file stays.
        assertEquals(size(8600), text(activity, R.id.wx_total_size));

        activity.findViewById(R.id.wx_row_video).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WxFileMgrActivity.class.getName(), started.getComponent().getClassName());
        // The video row opens the file screen on tab index 2 and hands it every group through the
        // SparseArray; key 5 of that array holds the 5000-byte video group.
        assertEquals(2, started.getIntExtra(WxFileMgrActivity.EXT_KEY_DEFAULT, -1));
        SparseArray<SpecialPathTrashItem> handed = SingletonHolder.getInstance(SparseArray.class).getValue();
        assertEquals(5000, handed.get(5).size);
        // A scanned file keeps its fields through a Parcel.
        SpecialPathTrashItem video = handed.get(5).getChildren().get(0);
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 after writing, or createFromParcel would read
        // past the data just written.
        parcel.setDataPosition(0);
        assertEquals(video.sizeBytes, SpecialPathTrashItem.CREATOR.createFromParcel(parcel).sizeBytes);
    }

    @Test
    public void fileTabsOpenAndDeleteFilesAndReturnTheChangedGroups() throws Exception {
        AdvancedCleanActivity activity = openScanned(true);
        // With the account folder, music is 400 + 100 = 500 and pictures are 3000 + 700 = 3700.
        assertEquals(size(500), text(activity, R.id.wx_size_music));
        assertEquals(size(3700), text(activity, R.id.wx_size_pic));
        activity.findViewById(R.id.wx_row_pic).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        WxFileMgrActivity files = Robolectric.buildActivity(WxFileMgrActivity.class, request.intent).setup().get();
        // The tabs are filled through the main looper after setup, so the lists are read only
        // after idling.
        CleanStorage.idle();
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) files.findViewById(R.id.viewpager)).getAdapter();
        BaseTrashFragment pictures = (BaseTrashFragment) pages.getItem(0);
        BaseTrashFragment music = (BaseTrashFragment) pages.getItem(1);

        // The picture tab lists both pictures, p1.jpg from WeiXin and p2.png from the account
        // folder.
        assertEquals(2, ((RecyclerView) pictures.getView().findViewById(R.id.trash_list)).getAdapter().getItemCount());
        row(pictures, 0).performClick();
        Intent viewer = shadowOf(files).getNextStartedActivity();
        assertEquals(ImagesWatchActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(picture.getAbsolutePath(), viewer.getStringArrayExtra(ImagesWatchActivity.IMAGE_PATHS)[0]);

        // A player for the voice file.
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        shadowOf(files.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
        audio.addDataType("audio/*");
        // The filter accepts any audio type, so the view intent for the music row resolves to this
        // player.
        shadowOf(files.getPackageManager()).addIntentFilterForActivity(player, audio);
        row(music, 0).performClick();
        Intent play = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mp3", play.getType());
        assertEquals("net.evvolor.power.fileprovider", play.getData().getAuthority());

        // Ticking row 0 and pressing delete removes only p1.jpg; the voice file in the other tab
        // is left untouched.
        row(pictures, 0).findViewById(R.id.trash_check).performClick();
        pictures.getView().findViewById(R.id.trash_delete).performClick();
        assertFalse(picture.exists());
        assertTrue(voice.exists());

        files.onBackPressed();
        // Back returns RESULT_OK. The result carries no EXT_KEY_MUSIC because nothing in the music
        // tab changed, so only the altered groups are returned.
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        Intent result = shadowOf(files).getResultIntent();
        assertFalse(result.hasExtra(WxFileMgrActivity.EXT_KEY_MUSIC));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Fed back into the clean screen, the picture group drops to the 700 bytes of p2.png and
        // the untouched video group stays at 5000.
        assertEquals(size(700), text(activity, R.id.wx_size_pic));
        assertEquals(size(5000), text(activity, R.id.wx_size_video));
    }

    @Test
    public void deletionsAreReturnedAfterTheFileScreenIsRecreated() {
        AdvancedCleanActivity activity = openScanned(true);
        activity.findViewById(R.id.wx_row_pic).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<WxFileMgrActivity> files = Robolectric.buildActivity(WxFileMgrActivity.class, request).setup();
        BaseTrashFragment pictures = (BaseTrashFragment) ((FragmentPagerAdapter)
                ((ViewPager) files.get().findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        row(pictures, 0).findViewById(R.id.trash_check).performClick();
        pictures.getView().findViewById(R.id.trash_delete).performClick();

        // Recreation rebuilds the activity and its fragments, so the deletion has to survive in
        // saved state to be returned.
        files.recreate(); // the user turns the phone, then goes back
        files.get().onBackPressed();
        SpecialPathTrashItem pic = shadowOf(files.get()).getResultIntent().getParcelableExtra(WxFileMgrActivity.EXT_KEY_PIC);
        // The picture group returned after recreation still reflects the deletion: 3700 - 3000 =
        // 700.
        assertEquals(700, pic.size);
    }
}
