/*
 * Holds one playback session: user and course tokens, client type, course version, a random record
 * token, enter and leave time strings, and the kept segments. PlayerRecordManager fills it through
 * the setters and addBehavior, then calls toJson to get the stored form. That JSON uses its own
 * key names, which differ from the Gson @SerializedName names on the fields, and nests the
 * segments under PlayBehavior.PlaySegment.
 */
package com.norsanix.wendaolesson.record;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerRecord {

    /**
     * PlayerRecordManager.open uses this as the length of the random string it sets as the record
     * token.
     */
    public static final int RECORDTOKENLENGTH = 12;
    @SerializedName("userToken")
    private String mUserToken;
    @SerializedName("clientType")
    private int mClientType = 0;
    @SerializedName("courseToken")
    private String mCourseToken;
    @SerializedName("recordToken")
    private String mRecordToken;
    @SerializedName("courseVersion")
    private int mCourseVersion = 1;
    @SerializedName("enterTime")
    private String mEnterTime;
    @SerializedName("leaveTime")
    private String mLeaveTime;
    @SerializedName("behavior")
    public JSONArray mBehavior = new JSONArray();

    public void setUserToken(String userToken) {
        mUserToken = userToken;
    }

    public void setClientType(int clientType) {
        mClientType = clientType;
    }

    public void setRecordToken(String recordToken) {
        mRecordToken = recordToken;
    }

    public void setCourseToken(String courseToken) {
        mCourseToken = courseToken;
    }

    public void setCourseVersion(int courseVersion) {
        mCourseVersion = courseVersion;
    }

    public void setEnterTime(String enterTime) {
        mEnterTime = enterTime;
    }

    public void setLeaveTime(String leaveTime) {
        mLeaveTime = leaveTime;
    }

    public void addBehavior(PlayerSegment segment) {
        // The segment is converted when it is appended, so its bgn and end positions are taken as
        // they stand at this call.
        mBehavior.put(segment.toJson());
    }

    @Override
    public String toString() {
        return "PlayerRecord{" +
                "userToken='" + mUserToken + '\'' +
                ", clientType=" + mClientType +
                ", courseToken='" + mCourseToken + '\'' +
                ", recordToken='" + mRecordToken + '\'' +
                ", courseVersion=" + mCourseVersion +
                ", enterTime='" + mEnterTime + '\'' +
                ", leaveTime='" + mLeaveTime + '\'' +
                ", behavior=" + mBehavior +
                '}';
    }

    /**
     * The record token is written as "Guid" and the user token as "AccountId". On a JSONException
     * an empty string is returned instead of partial JSON.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("AccountId", mUserToken);
            json.put("ClientType", mClientType);
            json.put("CourseGuid", mCourseToken);
            json.put("CourseVersion", mCourseVersion);
            json.put("EnterTime", mEnterTime);
            json.put("LeaveTime", mLeaveTime);
            json.put("Guid", mRecordToken);
            JSONObject actionJson = new JSONObject();
            // Segments sit one level down, giving {"PlayBehavior":{"PlaySegment":[...]}} in the
            // output.
            actionJson.put("PlaySegment",mBehavior);
            json.put("PlayBehavior",actionJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return  json.toString();
    }

}
