/*
 * Trash entry for an APK file on storage, adding package name, version code, minimum SDK and APK
 * path to the base TrashItem fields. It can load the icon straight from the archive, and it
 * travels between components as a Parcelable whose fields are written after the superclass fields
 * in a fixed order that the Parcel constructor reads back.
 */
package net.evvolor.power.module.clean.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import net.evvolor.power.compat.PackageManagerHelper;

public class ApkTrashItem extends TrashItem implements Parcelable {
    public String apkPath;

    public String packageName;

    public int versionCode;

    public int minSdk;

    public ApkTrashItem() {
    }

    public Drawable loadAppIcon(Context context) {
        try {
            // The archive is read from the inherited path field, not apkPath.
            PackageInfo info = PackageManagerHelper.getPackageManager(context).getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            ApplicationInfo appInfo = info.applicationInfo;
            // Archive info carries no source location, so both source dirs are pointed at the file
            // to let loadIcon read the APK's resources.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;
            return appInfo.loadIcon(PackageManagerHelper.getPackageManager(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // versionCode, apkPath, minSdk, packageName is the order the Parcel constructor reads;
        // changing one side without the other scrambles fields.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.versionCode);
        dest.writeString(this.apkPath);
        dest.writeInt(this.minSdk);
        dest.writeString(this.packageName);
    }

    protected ApkTrashItem(Parcel in) {
        super(in);
        this.versionCode = in.readInt();
        this.apkPath = in.readString();
        this.minSdk = in.readInt();
        this.packageName = in.readString();
    }

    public static final Creator<ApkTrashItem> CREATOR = new Creator<ApkTrashItem>() {
        @Override
        public ApkTrashItem createFromParcel(Parcel source) {
            return new ApkTrashItem(source);
        }

        @Override
        public ApkTrashItem[] newArray(int size) {
            return new ApkTrashItem[size];
        }
    };
}
