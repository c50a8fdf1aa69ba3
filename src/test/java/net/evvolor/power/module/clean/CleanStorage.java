package net.evvolor.power.module.clean;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import net.evvolor.power.activity.HomeProActivity;
import net.evvolor.power.manager.AppBootstrap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The storage tree the clean tests lay out: one mounted volume. Its folder is the same for every
 * test of this JVM, as the app's scan manager reads the volumes once per process.
 */
final class CleanStorage {

    static final File ROOT = new File(System.getProperty("java.io.tmpdir"),
            "evvolor-clean-" + ProcessHandle.current().pid());

    private CleanStorage() {
    }

    /** Empties the volume and mounts it; the running-app scan counts as just done (it finds nothing). */
    static File mount() {
        delete(ROOT);
        ROOT.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(ROOT, 1000, 500, 500);
        Context context = AppBootstrap.getContext();
        StorageManager sm = context.getSystemService(StorageManager.class);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", ROOT, "storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        context.getSharedPreferences("cache", Context.MODE_PRIVATE).edit()
                .putLong("time", System.currentTimeMillis()).commit();
        return ROOT;
    }

    /** The intent that a tap on a card of the home screen starts. */
    static Intent fromHome(int cardId) {
        HomeProActivity home = Robolectric.buildActivity(HomeProActivity.class).setup().get();
        home.findViewById(cardId).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    static File file(String path, int length) {
        File f = new File(ROOT, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[length]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /** A file that reports the given length without taking the space. */
    static File sparse(String path, long length) {
        File f = new File(ROOT, path);
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(length);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return f;
    }

    static File dir(String path) {
        File f = new File(ROOT, path);
        f.mkdirs();
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }
}
