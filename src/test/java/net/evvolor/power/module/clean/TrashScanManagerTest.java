/*
 * Runs the real trash scanner over the mounted volume and keeps only the APK items, keyed by path.
 * The test copies the app's own resource APK to two folders and scans, expecting both copies to
 * carry the 0x10 flag in versionCode. It then deletes one copy and scans again, expecting the
 * remaining copy to have the plain code. This shows the duplicate mark is worked out anew in each
 * scan.
 */
package net.evvolor.power.module.clean;

import static org.junit.Assert.assertEquals;

import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.module.clean.model.ApkTrashItem;
import net.evvolor.power.module.clean.model.TrashItem;
import net.evvolor.power.module.clean.presenter.ScanListener;
import net.evvolor.power.module.clean.scan.TrashScanManager;
import net.evvolor.power.util.PowerPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Installation packages: two copies of one package in a scan are both marked as duplicates; a
 * later scan of a single copy is not.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashScanManagerTest {

    /** The scan's APK items by path, for a fresh (not cached) scan. */
    private static Map<String, ApkTrashItem> scanApks() {
        // A scan time of 0 makes the last scan look old, so the manager rescans the disk instead
        // of serving its earlier result.
        PowerPrefs.setCleanScanTime(AppBootstrap.getContext(), 0);
        final Map<String, ApkTrashItem> apks = new HashMap<>();
        TrashScanManager.getInstance().scan(new ScanListener() {
            @Override
            public void onTrashFound(TrashItem item) {
                // Type 1 items are the APK entries; all other trash types are ignored here.
                if (item.type == 1) apks.put(item.path, (ApkTrashItem) item);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onProgress(int percentage, String secondaryText) {
            }

            @Override
            public void onStart() {
            }
        });
        // The scan reports through the main looper, so the map is only filled after idling.
        CleanStorage.idle();
        return apks;
    }

    @Test
    public void duplicateApksAreMarkedOnlyWithinOneScan() throws Exception {
        CleanStorage.mount();
        // The app's own resource package is a real APK of this (installed) package and version.
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File first = CleanStorage.file("dl/a/app.apk", 0);
        File second = CleanStorage.file("dl/b/app.apk", 0);
        // Both copies hold identical bytes, so they resolve to the same package and version.
        Files.copy(Paths.get(config.getProperty("android_resource_apk")), first.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(first.toPath(), second.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Map<String, ApkTrashItem> apks = scanApks();
        assertEquals(2, apks.size());
        // 4 | 0x10 is 20: the base version code with the 0x10 bit set on each copy found twice in
        // the same scan.
        assertEquals(4 | 0x10, apks.get(first.getAbsolutePath()).versionCode);
        assertEquals(4 | 0x10, apks.get(second.getAbsolutePath()).versionCode);

        second.delete();
        apks = scanApks();
        assertEquals(1, apks.size());
        // After the second copy is deleted, the one file left is unique in the new scan and
        // reports the bare 4 without the 0x10 bit.
        assertEquals(4, apks.get(first.getAbsolutePath()).versionCode);
    }
}
