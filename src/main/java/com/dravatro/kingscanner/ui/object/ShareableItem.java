/*
 * Carries an item to share (its name, content Uri, MIME type, size and file path) and lets it
 * travel between Android components as a Parcelable.
 */
package com.dravatro.kingscanner.ui.object;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ShareableItem implements Parcelable {
    public String name;
    public Uri uri;
    public String mimeType;
    public float size;
    public String realPath;

    public ShareableItem(){

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering either side would
     * shift values into the wrong fields.
     */
    private ShareableItem(Parcel in) {
        name = in.readString();
        // Uri's own class loader is passed so the Uri parcelable can be rebuilt.
        uri = in.readParcelable(Uri.class.getClassLoader());
        mimeType = in.readString();
        size = in.readFloat();
        realPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(uri, flags);
        dest.writeString(mimeType);
        dest.writeFloat(size);
        dest.writeString(realPath);
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<ShareableItem> CREATOR = new Creator<ShareableItem>() {
        @Override
        public ShareableItem createFromParcel(Parcel in) {
            return new ShareableItem(in);
        }

        @Override
        public ShareableItem[] newArray(int size) {
            return new ShareableItem[size];
        }
    };
}
