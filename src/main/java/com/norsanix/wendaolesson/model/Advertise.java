/*
 * Describes an advertisement record that can be stored through the table annotations, passed
 * between components as a Parcelable, and built from a server JSON object. fromJSON fills the
 * picture, target type, target content and title. writeToParcel and CREATOR write and read the
 * five fields in the same order.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@TableName
public final class Advertise implements Parcelable {

    /**
     * Possible values of targetType. TARGET_UNKNOWN stays in place until JSON or a parcel supplies
     * a type.
     */
    private static final int TARGET_UNKNOWN = 0;
    public static final int TARGET_COURSE = 1;
    public static final int TARGET_URL = 2;
    public static final int TARGET_NET_SCHOOL = 3;
    @TableColumn(primaryKey = true)
    public int id;
    @TableColumn
    public String pictureName;
    @TableColumn
    public int targetType = TARGET_UNKNOWN;
    @TableColumn
    public String targetContent;
    @TableColumn
    public String title;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(pictureName);
        dest.writeInt(targetType);
        dest.writeString(targetContent);
        dest.writeString(title);
    }

    public static final Creator<Advertise> CREATOR = new Creator<Advertise>() {

        @Override
        public Advertise[] newArray(int size) {
            return new Advertise[size];
        }

        @Override
        public Advertise createFromParcel(Parcel source) {
            Advertise ad = new Advertise();
            ad.id = source.readInt();
            ad.pictureName = source.readString();
            ad.targetType = source.readInt();
            ad.targetContent = source.readString();
            ad.title = source.readString();
            return ad;
        }
    };

    /**
     * Never returns null, and id is not read from JSON, so it stays 0. When a key is missing, the
     * fields read before it keep their values and the later ones keep their defaults.
     */
    public static Advertise fromJSON(JSONObject json) {
        Advertise ad = new Advertise();
        try {
            ad.pictureName = json.getString("pix_id");
            ad.targetType = json.getInt("type");
            ad.targetContent = json.getString("url");
            ad.title = json.getString("ad_title");
        } catch (JSONException e) {
            // Index 2 of the current stack trace is the frame that called fromJSON, and its class
            // name becomes the log tag.
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(),
                    e.toString());
        }
        return ad;
    }
}
