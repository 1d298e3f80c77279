package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;

/**
 * A user playlist. id is the primary key and stays -1 until the row is read back from the
 * database. The default playlist cannot be renamed or deleted.
 */
@TableName
public class Playlist implements Parcelable {

    @TableColumn(primaryKey = true)
    public int id = -1;
    @TableColumn
    public String name;
    @TableColumn
    public boolean isDefault;

    public Playlist() {}

    /**
     * Reads fields in the order writeToParcel writes them: id, name, isDefault.
     */
    protected Playlist(Parcel in) {
        id = in.readInt();
        name = in.readString();
        isDefault = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (isDefault ? 1 : 0));
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {

        @Override
        public Playlist createFromParcel(Parcel source) {
            return new Playlist(source);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    /**
     * The name is what list adapters show for a playlist.
     */
    @Override
    public String toString() {
        return name;
    }
}
