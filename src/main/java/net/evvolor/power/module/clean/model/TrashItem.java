package net.evvolor.power.module.clean.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

import net.evvolor.power.module.clean.cache.FileUtils;

/**
 * One piece of junk found by a scanner. type: 1 apk, 2 app cache, 3 empty folder, 4 large file,
 * 5 log, 6 temp file, 8 running app. Parcelable for intents, Serializable for the scan cache file.
 */
public class TrashItem implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public String path;

    public String name;

    public long size;

    public int type;

    public String timeText;

    public TrashItem() {
    }

    /**
     * Removes the junk from the device.
     */
    public void delete() {
        clean();
    }

    /**
     * Deletes the file or folder at path. App-cache kinds (2 and 8) hold the app's APK there, which
     * stays.
     */
    public void clean() {
        if (type == 2 || type == 8 || TextUtils.isEmpty(path)) return;
        FileUtils.deleteFileByPath(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeLong(this.size);
        dest.writeInt(this.type);
        dest.writeString(this.timeText);
    }

    protected TrashItem(Parcel in) {
        this.path = in.readString();
        this.name = in.readString();
        this.size = in.readLong();
        this.type = in.readInt();
        this.timeText = in.readString();
    }

    public static final Creator<TrashItem> CREATOR = new Creator<TrashItem>() {
        @Override
        public TrashItem createFromParcel(Parcel source) {
            return new TrashItem(source);
        }

        @Override
        public TrashItem[] newArray(int size) {
            return new TrashItem[size];
        }
    };
}
