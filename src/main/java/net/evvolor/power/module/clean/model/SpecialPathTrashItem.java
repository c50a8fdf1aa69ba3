/*
 * Trash entry for a set of special paths with a total size, child entries and an int of flags.
 * Children form a tree built through addChild or getChildren, both creating the list on first use.
 * Items sort by size, largest first, and travel as a Parcelable whose children list is written as
 * a serialized object.
 */
package net.evvolor.power.module.clean.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

public class SpecialPathTrashItem extends TrashItem implements Comparable<SpecialPathTrashItem>, Serializable {

    public long sizeBytes;

    public String[] paths;

    /**
     * Stays null until addChild or getChildren is called, and may also stay null after unparceling
     * when none were written.
     */
    public ArrayList<SpecialPathTrashItem> children;

    public int flags;

    public SpecialPathTrashItem() {
    }

    public void addChild(SpecialPathTrashItem info) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(info);
    }

    // Larger items sort first
    @Override
    public int compareTo(@NonNull SpecialPathTrashItem another) {
        // For sizes 500 and 200 the larger item returns -1, so sorting yields [500, 200]; equal
        // sizes return 0 and keep no particular order.
        if (this.sizeBytes > another.sizeBytes) {
            return -1;
        } else if (this.sizeBytes < another.sizeBytes) {
            return 1;
        }
        return 0;
    }

    public ArrayList<SpecialPathTrashItem> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
        }

        return children;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is superclass fields, children, paths, flags, sizeBytes, and the Parcel
        // constructor reads them back in that order.
        super.writeToParcel(dest, flags);
        // The children list is written by Java serialization, so every child, including its own
        // children, must be serializable.
        dest.writeSerializable(this.children);
        dest.writeStringArray(this.paths);
        // This writes the flags field, not the flags parameter of this method, which shares its
        // name.
        dest.writeInt(this.flags);
        dest.writeLong(this.sizeBytes);
    }

    protected SpecialPathTrashItem(Parcel in) {
        super(in);
        // A null read leaves children null rather than an empty list.
        Object readSerializable = in.readSerializable();
        if (readSerializable != null) {
            this.children = (ArrayList<SpecialPathTrashItem>) readSerializable;
        }

        this.paths = in.createStringArray();
        this.flags = in.readInt();
        this.sizeBytes = in.readLong();
    }

    public static final Creator<SpecialPathTrashItem> CREATOR = new Creator<SpecialPathTrashItem>() {
        @Override
        public SpecialPathTrashItem createFromParcel(Parcel source) {
            return new SpecialPathTrashItem(source);
        }

        @Override
        public SpecialPathTrashItem[] newArray(int size) {
            return new SpecialPathTrashItem[size];
        }
    };
}
