/*
 * Renders a view into a PNG, stores it both in the app's external files directory and in the
 * shared image collection, then opens the WeChat scanner. shareQrToWeChat prepares the file_img
 * directory and shows a toast. It then runs saveViewAsPng on an AsyncTask background thread and,
 * once that returns, calls openWeChatScanner on the main thread with the context passed to
 * execute. saveViewAsPng must finish the private file before it touches MediaStore, because a
 * failed first write ends it early. openWeChatScanner also works alone and falls back to a toast
 * when nothing resolves its intent.
 */
package net.evvolor.power.module.reward;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.StreamUtils;
import net.evvolor.power.view.toast.ToastUtils;

public class QrShareHelper {

    public static void shareQrToWeChat(Context context, View qrCardView) {
        Context appContext = AppBootstrap.getContext();
        File storageDirectory = appContext.getExternalFilesDir("file_img");
        // `prepared` stays true when the directory is null or already exists; only a failed mkdirs
        // stops the share here.
        boolean prepared = true;
        if (storageDirectory != null && !storageDirectory.exists()) {
            prepared = storageDirectory.mkdirs();
        }
        if (!prepared) return;
        // The name is fixed, so each share overwrites the previous image.
        File imageFile = new File(storageDirectory, "weixin_qa.png");
        new AsyncTask<Context, String, String>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
            // so the field is filled before it is read.
            Context taskContext;
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs even when saving failed, since doInBackground always returns null and
                // saveViewAsPng reports nothing back.
                openWeChatScanner(taskContext);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ToastUtils.show(context, 2131755102, Toast.LENGTH_SHORT, 5);
            }

            @Override
            protected String doInBackground(Context... contexts) {
                taskContext = contexts[0];
                saveViewAsPng(taskContext, imageFile, qrCardView);
                return null;
            }
        }.execute(context);
    }


    /**
     * The bitmap takes the view's width and height at call time, so the view must already be laid
     * out; a zero width or height makes createBitmap throw.
     */
    public static void saveViewAsPng(Context context, @NonNull File downloadFile, @NonNull View qrCardView) {
        // 1. Draw the view into a bitmap and write it to the file.
        Bitmap bitmap = Bitmap.createBitmap(qrCardView.getWidth(), qrCardView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        qrCardView.draw(canvas);
        FileOutputStream stream = null;
        boolean writeSuccess = false;
        try {
            stream = new FileOutputStream(downloadFile);
            // An exception leaves `writeSuccess` false; PNG is lossless, so the quality value 80
            // does not change the output.
            writeSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.close(stream);
        }
        // The album step is skipped entirely when the private copy could not be written.
        if (!writeSuccess) {
            return;
        }

        // 2. write to album.
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(4);
        Uri contentUri = null;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.ORIENTATION, 0);
        } else {
            // Below Q, `DATA` points at the file from step 1; Q and above refuse a written `_data`.
            values.put(MediaStore.Images.Media.DATA, downloadFile.getAbsolutePath());
        }

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.TITLE, "捐赠");
        values.put(MediaStore.Images.Media.DESCRIPTION, "充电助手捐赠二维码");
        // DATE_MODIFIED is stored in seconds, not milliseconds.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        //insert the new path to media database

        try {
            if (sdkVersion >= Build.VERSION_CODES.N) {
                context.grantUriPermission(context.getPackageName(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // insert creates the row, and the bitmap is compressed again into the row's stream
            // rather than copying the file from step 1.
            contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = resolver.openOutputStream(contentUri);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                StreamUtils.close(out);
            }

            // Asks the provider for a MINI_KIND thumbnail of the new row by its id; the returned
            // bitmap is discarded.
            MediaStore.Images.Thumbnails.getThumbnail(resolver, ContentUris.parseId(contentUri), MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            ChangeLogger.logException("SAVE", "Failed to insert image", e);
            // A row left over from a failure after insert is removed; if insert itself failed,
            // `contentUri` is still null and nothing is deleted.
            if (contentUri != null) {
                resolver.delete(contentUri, null, null);
            }
        }
    }

    public static void openWeChatScanner(Context context) {
        Intent intent = new Intent();
        // Targets an explicit activity in the com.tencent.mm package with the scanner-shortcut
        // extra set; FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setComponent(cmp);
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        // Checked first so that startActivity is not called when no activity matches; the toast
        // reports that case instead.
        if (ActivityLauncher.canResolveIntent(context, intent)) {
            context.startActivity(intent);
        } else {
            ToastUtils.show(context, "未安装微信～", Toast.LENGTH_SHORT, 6);
        }
    }

}
