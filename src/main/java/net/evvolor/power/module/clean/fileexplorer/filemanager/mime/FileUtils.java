package net.evvolor.power.module.clean.fileexplorer.filemanager.mime;

import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import net.evvolor.power.manager.AppBootstrap;

/**
 * A set of utility methods for dealing with files.
 */
public class FileUtils {

    /**
     * Returns the suffix from the last dot, dot included: "a.tar.gz" gives ".gz". A name with no
     * dot gives "", and a null name gives null.
     */
    public static String getExtension(final String fileName) {
        if (fileName == null) {
            return null;
        }

        final int pos = fileName.lastIndexOf(".");
        return pos >= 0 ? fileName.substring(pos) : "";
    }

    /**
     * 根据文件路径获取文件对象
     */
    public static File getFileFromUri(final Uri uri) {
        if (uri != null) {
            String path = uri.getPath();
            if (path != null) {
                return new File(path);
            }
        }
        return null;
    }

    /**
     * 根据父文件对象获取子文件对象
     */
    public static File getChildFile(File parent, String name) {
        return joinPath(parent.getAbsolutePath(), name);
    }

    /**
     * 根据父路径与子路径创建新的文件
     *
     * @param parent 父路径
     * @param name   子文件
     * @return 返回父路径与子路径拼接新的文件对象
     */
    public static File joinPath(String parent, String name) {
        // Adds "/" only when parent lacks a trailing one, so "/sdcard" and "/sdcard/" joined with
        // "a" both give "/sdcard/a".
        String separator = !parent.endsWith("/") ? "/" : "";
        return new File(parent + separator + name);
    }

    /**
     * @param file
     * @return content:// uri on API 24+, otherwise file:// uri; null for a null file
     */
    public static Uri toUri(File file) {
        if (file != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a FileProvider declared in the manifest. getUriForFile
                // throws for files outside that provider's configured paths.
                return FileProvider.getUriForFile(AppBootstrap.getContext(), getAuthority(), file);
            } else {
                return Uri.fromFile(file);
            }
        }
        return null;
    }

    private static String getAuthority() {
        return "net.evvolor.power.fileprovider";
    }
}
