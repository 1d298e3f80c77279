/*
 * Represents one continuous stretch of playback. mBegin and mEnd are player positions, and each
 * wall-clock play interval is added to a watch-time list. PlayerRecordManager sets mStart on play,
 * then calls setEndding and addWatchTime on pause. That stores both times as formatted strings and
 * resets them to -1, which marks each field as unset. toJson exposes the positions as bgn/end and
 * the interval list as WatchTime.
 */
package com.norsanix.wendaolesson.record;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSegment {
    @SerializedName("end")
    public int mEnd = -1;
    @SerializedName("begin")
    public int mBegin = -1;
    @SerializedName("arrayWatchTime")
    private JSONArray mArrayWatchTime = new JSONArray();
    @SerializedName("start")
    public long mStart = -1L;
    @SerializedName("endding")
    public long mEndding = -1L;

    public PlayerSegment() {
        mBegin = -1;
        mEnd = -1;
        mStart = -1L;
        mEndding = -1L;
    }

    public void setBegin(int begin) {
        mBegin = begin;
    }

    public void setEnd(int end) {
        mEnd = end;
    }

    public void setStart(long start) {
        mStart = start;
    }

    public void setEndding(long endding) {
        mEndding = endding;
    }

    /**
     * Both times are formatted before being stored, and both are reset only if the put calls
     * succeed, so a pending start is cleared only after its pair has been stored.
     */
    public void addWatchTime() {
        JSONObject json = new JSONObject();
        try {
            json.put("bgn", Utils.transformTime(mStart));
            json.put("end", Utils.transformTime(mEndding));
            mArrayWatchTime.put(json);
            mStart = -1L;
            mEndding = -1L;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "PlayerSegment{" +
                "end=" + mEnd +
                ", begin=" + mBegin +
                ", arrayWatchTime=" + mArrayWatchTime +
                '}';
    }

    /**
     * The positions are written as raw ints, while the watch-time pairs inside are formatted time
     * strings.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("bgn", mBegin);
            json.put("end", mEnd);
            json.put("WatchTime", mArrayWatchTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
