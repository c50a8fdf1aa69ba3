/*
 * Provides file helpers for the cleaner. Recursive deletion and size counting are both capped at
 * depth 16; there is also name and extension parsing, opening a file in a viewer app, and a small
 * format that stores a serialized object stream after a 4-byte big-endian length. Deletion tries
 * File.delete first and falls back to the media content provider, using one ContentResolver cached
 * in a static field. LengthPrefixedWriter writes the format and openObjectInput reads it back
 * through bytesToInt, so both must keep the same byte order.
 */
package net.evvolor.power.module.clean.cache;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import net.evvolor.power.R;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.StreamUtils;
import net.evvolor.power.view.toast.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

    /**
     * Resolved lazily from the app context on the first deletion that File.delete cannot complete,
     * then reused.
     */
    private static ContentResolver contentResolver;

    private static int bytesToInt(byte[] b) {
        // Big-endian: b[0] is the high byte, and the masks undo sign extension, e.g. {0, 0, 1,
        // 0x2C} gives 300.
        int i = b[3] & 0xFF;
        i |= ((b[2] << 8) & 0xFF00);
        i |= ((b[1] << 16) & 0xFF0000);
        i |= ((b[0] << 24) & 0xFF000000);
        return i;
    }

    /**
     * 删除文件
     * <p/>
     * directories are deleted recursively up to a fixed depth
     * <p/>
     * this method will call {@link android.content.ContentResolver#delete} when the file failed to delete
     */
    public static void deleteFile(File f) {
        deleteRecursive(f, 0);
    }

    private static void deleteRecursive(File f, int stackDepth) {
        if (f.exists()) {
            if (f.isFile()) {
                deleteSingleFile(f);
            } else if (f.isDirectory()) {
                // At depth 16 the directory is deleted without visiting its children, so a
                // non-empty directory there goes straight to the fallbacks in deleteSingleFile.
                if (stackDepth >= 16) {// at maximum depth, delete the directory itself
                    deleteSingleFile(f);
                    return;
                }
                File[] files = f.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        // Children go first because File.delete removes a directory only once it
                        // is empty.
                        deleteRecursive(files[i], stackDepth + 1);
                    }
                }
                // delete directory
                deleteSingleFile(f);
            }
        }
    }

    public static void deleteFileByPath(String path) {
        deleteFile(new File(path));
    }

    /**
     *
     * @param f
     * @return true if the file was deleted
     */
    private static boolean deleteSingleFile(File f) {
        // 1st attempt
        if (f.delete())
            return true;

        if (contentResolver == null)
            contentResolver = AppBootstrap.getContext().getContentResolver();

        // second attempt (try to delete the file by ContentResolver)
        ContentResolver resolver = contentResolver;
        ContentValues values = new ContentValues();
        final String path = f.getAbsolutePath();
        // The absolute path goes in the DATA column so the provider can match the file's row.
        values.put(MediaStore.Files.FileColumns.DATA, path);

        try {
            Uri uri;
            int rows = 0;

            // If a row for the path can be inserted, that row's own uri is deleted; otherwise any
            // existing image row whose DATA equals the path is deleted.
            if ((uri = resolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values)) == null) {
                rows = resolver.delete(MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?",
                        new String[] { path });
            } else
                rows = resolver.delete(uri, null, null);
            // A deleted row counts as success only when the file is also gone from disk.
            if (rows > 0)
                return !f.exists();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * 获取文件名后缀
     */
    public static String getFileExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            int i = fileName.lastIndexOf('.');

            // Needs a dot that is not the last character: "a.tar.gz" gives "gz", while "a." or
            // "readme" return the input unchanged.
            if (i > -1 && i < fileName.length() - 1) {
                return fileName.substring(i + 1);
            }
        }
        return fileName;
    }

    /**
     * 得到文件名
     */
    public static String getFileName(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            int i = filePath.lastIndexOf(File.separator);
            // "/sdcard/a.txt" gives "a.txt"; a path that ends in the separator, or has none, is
            // returned whole.
            if (i > -1 && i < filePath.length() - 1) {
                return filePath.substring(i + 1);
            }
        }
        return filePath;
    }

    public static String getFileNameWithoutExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            int end = fileName.lastIndexOf('.');
            // Cuts at the last dot: "a.tar.gz" gives "a.tar" and ".nomedia" gives ""; with no dot
            // the input is returned.
            if (end > -1 && end < fileName.length()) {
                return fileName.substring(0, end);
            }
        }
        return fileName;
    }


    /**
     * Returns byte size of whole directory,
     * including subdirectories and files
     *
     * @param f folder file
     * @return size in bytes
     */
    public static long getFolderSize(File f) {
        // Null or missing files give 0.
        return computeSize(f, 0, null);
    }

    /**
     * Returns byte size of whole directory,
     * including subdirectories and files
     *
     * @param f folder file
     * @param callback callback to receive size
     * @return size in bytes
     */
    private static long computeSize(File f, int deep, Callback<Long> callback) {
        long totalSize = 0;

        if (f != null && f.exists()) {
            if (f.isDirectory()) {
                // Directories at depth 16 add nothing, so content below them is left out of the
                // total.
                if (deep >= 16) {// too deep, counted as 0
                    return totalSize;
                }
                File[] files = f.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        totalSize += computeSize(files[i], deep + 1, callback);
                    }
                }
            } else if (f.isFile()) {
                totalSize += f.length();
            }

            if (callback != null) {
                // Reports this entry's own subtotal, not a running total: a file gets its length
                // and a directory its subtree sum, after all its children have reported.
                callback.onResult(totalSize);
            }
        }

        return totalSize;
    }

    public static long getFolderSize(File f, Callback<Long> callback) {
        return computeSize(f, 0, callback);
    }

    /**
     * Usage order: create the writer, call getObjectOutput, write objects, then call writeToFile;
     * the in-memory buffer collects everything until then.
     */
    public static LengthPrefixedWriter createLengthPrefixedWriter(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return new LengthPrefixedWriter(file, bytes);
    }

    public static class LengthPrefixedWriter {
        public File file;
        public ByteArrayOutputStream bytes;
        /**
         * Null until getObjectOutput is called, and writeToFile flushes it, so that call must come
         * first.
         */
        public ObjectOutputStream objectOutput;

        public LengthPrefixedWriter(File file, ByteArrayOutputStream bytes) {
            this.file = file;
            this.bytes = bytes;
        }

        public void writeToFile() throws IOException {
            FileOutputStream out = null;
            try {
                // Flushing pushes buffered object data into bytes before its size is taken as the
                // length prefix.
                objectOutput.flush();

                int length = bytes.size();
                out = new FileOutputStream(file);
                // The layout openObjectInput reads back: a 4-byte big-endian length, then the
                // serialized bytes; 300 bytes of data gives the prefix 00 00 01 2C.
                out.write(intToBytes(length));
                out.write(bytes.toByteArray());
                out.flush();
            } finally {
                StreamUtils.close(out);
                StreamUtils.close(bytes);
            }
        }

        public ObjectOutputStream getObjectOutput() throws IOException {
            objectOutput = new ObjectOutputStream(bytes);
            return objectOutput;
        }

        private byte[] intToBytes(int value) {
            byte[] src = new byte[4];
            src[0] = (byte) ((value >> 24) & 0xFF);
            src[1] = (byte) ((value >> 16) & 0xFF);
            src[2] = (byte) ((value >> 8) & 0xFF);
            src[3] = (byte) (value & 0xFF);
            return src;
        }
    }

    /**
     * 打开文件
     *
     * @param file
     * @param activity
     * @param fileType
     */
    public static void openFile(File file, Activity activity, int fileType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        uri = net.evvolor.power.module.clean.fileexplorer.filemanager.mime.FileUtils.toUri(file);
        try {
            String type = "";
            // Type codes 3 and 5 map to audio and video; any other code leaves the type empty.
            if (fileType == 3) {
                type = "audio/mp3";
            } else if (fileType == 5) {
                type = "video/mp4";
            }

            // On API 24 and later, this flag gives the receiving app temporary read access to the
            // uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 授予临时读取权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, type);
            // When no app can handle the intent nothing happens; the toast appears only if an
            // exception is thrown.
            if (ActivityLauncher.canResolveIntent(activity, intent)) {
                ActivityLauncher.startActivityWithAnimation(activity,intent,null);
            }
        } catch (Exception e) {
            ToastUtils.show(activity, R.string.pts_no_app_can_be_used, Toast.LENGTH_SHORT, 6);
        }
    }

    public static ObjectInputStream openObjectInput(File file) throws IOException {
        if (!file.exists())
            throw new IOException("file not exists:" + file.getName());
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf4 = new byte[4];
            in.read(buf4, 0, buf4.length);

            int length = bytesToInt(buf4);
            int available = in.available();
            // The bytes left after the header must equal the stored length and be non-zero,
            // otherwise the file is rejected as malformed.
            if (available != length || available == 0)
                throw new IOException("malformed file:" + file.getName());
            byte buf[] = new byte[available];
            int k, n = 0, bufSize = 4096;
            byte[] bufTemp = new byte[bufSize];
            while ((k = in.read(bufTemp)) != -1) {
                System.arraycopy(bufTemp, 0, buf, n, k);
                n += k;
            }
            // The whole payload is read into memory, so the returned stream stays usable after the
            // finally block closes the file.
            return new ObjectInputStream(new ByteArrayInputStream(buf));
        } finally {
            StreamUtils.close(in);
        }
    }
}
