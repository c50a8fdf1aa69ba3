/*
 * Trash entry for an installed app's cache, adding the package name to the base TrashItem fields.
 * Cleaning runs the base clean and then stops the app's background processes, and the icon is
 * loaded from the installed package. It is Parcelable, writing the superclass fields and then the
 * package name, which the Parcel constructor reads back in that order.
 */
package net.evvolor.power.module.clean.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import net.evvolor.power.compat.PackageManagerHelper;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.module.clean.cache.CacheUtils;

public class AppCacheTrashItem extends TrashItem implements Parcelable {

    public String packageName;

    public AppCacheTrashItem() {
    }

    @Override
    public void clean() {
        // The base clean runs first; the background process of packageName is then killed through
        // the application context, not the caller's.
        super.clean();
        CacheUtils.killBackgroundProcess(AppBootstrap.getContext(), packageName);
    }

    public Drawable loadAppIcon(Context context) {
        try {
            // Looks up the installed package, so an uninstalled or unknown name throws, is
            // printed, and the method returns null.
            ApplicationInfo applicationInfo = PackageManagerHelper.getPackageManager(context).getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).applicationInfo;
            return applicationInfo.loadIcon(PackageManagerHelper.getPackageManager(context));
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
        // The package name follows the superclass fields, matching the single read in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(this.packageName);
    }

    protected AppCacheTrashItem(Parcel in) {
        super(in);
        this.packageName = in.readString();
    }

    public static final Creator<AppCacheTrashItem> CREATOR = new Creator<AppCacheTrashItem>() {
        @Override
        public AppCacheTrashItem createFromParcel(Parcel source) {
            return new AppCacheTrashItem(source);
        }

        @Override
        public AppCacheTrashItem[] newArray(int size) {
            return new AppCacheTrashItem[size];
        }
    };
}
