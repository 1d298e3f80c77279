/*
 * Parses the server configuration JSON and publishes it into the static fields of ServerInfo and
 * BaiduInfo. fromGson first maps the text onto this class's annotated fields with Gson and copies
 * the getters into ServerInfo. It then parses the same text again with org.json to read
 * cour_schema and the optional baidu_play_set object, which have no fields here. Readers of
 * ServerInfo see the old values until fromGson has run.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfoInstance {
    @SerializedName("cour_pix_pre")
    private String mCoursePictureBase;
    @SerializedName("less_pix_pre")
    private String mLessonPictureBase;//课次图片
    @SerializedName("less_video_play")
    private String mLessonVideoBase;
    @SerializedName("store_video_play")
    private String mSchoolVideoBase;
    @SerializedName("less_file_pre")
    private String mLessonDownloadBase;
    @SerializedName("ques_pre")
    private String mLessonQuestionBase;
    @SerializedName("point_pre")
    private String mPointsPictureBase;
    @SerializedName("ad_pre")
    private String mAdvertiseBase;
    @SerializedName("store_logo")
    private String mSchoolLogoBase;
    @SerializedName("notify_url")
    private String mAlipayCallbackUrl;
    @SerializedName("service_agreement_url")
    private String mServiceAgreementUrl;
    @SerializedName("ques_answer_pre")
    private String mQuestionAnswerPackageBase;
    @SerializedName("less_video_pre")
    private String mLessonVideoPre;
    @SerializedName("share_url")
    private String mShareCourseUrl;
    @SerializedName("less_video_startAndEnd")
    private String mVideoStartAndEnd;
    // 0完整版   1体验版
    @SerializedName("open_status")
    private int mSpecialStatus = 1;

    public String getCoursePictureBase() {
        return mCoursePictureBase;
    }

    public String getLessonPictureBase() {
        return mLessonPictureBase;
    }

    public String getLessonVideoPre() {
        return mLessonVideoPre;
    }

    public String getLessonDownloadBase() {
        return mLessonDownloadBase;
    }

    public String getLessonQuestionBase() {
        return mLessonQuestionBase;
    }

    public String getQuestionAnswerPackageBase() {
        return mQuestionAnswerPackageBase;
    }

    public String getAdvertiseBase() {
        return mAdvertiseBase;
    }

    public String getPointsPictureBase() {
        return mPointsPictureBase;
    }

    public String getSchoolLogoBase() { return mSchoolLogoBase; }

    public String getLessonVideoBase() {
        return mLessonVideoBase;
    }

    public String getSchoolVideoBase() {
        return mSchoolVideoBase;
    }

    public String getVideoStartAndEnd() {
        return mVideoStartAndEnd;
    }

    public String getAlipayCallbackUrl() {
        return mAlipayCallbackUrl;
    }

    public String getServiceAgreementUrl() {
        return mServiceAgreementUrl;
    }

    public String getShareCourseUrl() {
        return mShareCourseUrl;
    }

    public int getSpecialStatus() {
        return mSpecialStatus;
    }

    /**
     * jsonStr must hold a JSON object. Gson throws on malformed text and this method does not
     * catch it, so in that case no ServerInfo field changes.
     */
    public static void fromGson(String jsonStr) {
        Gson gson = new Gson();
        ServerInfoInstance instance = gson.fromJson(jsonStr, ServerInfoInstance.class);
        ServerInfo.sCoursePictureBase = instance.getCoursePictureBase();
        ServerInfo.sLessonPictureBase = instance.getLessonPictureBase();
        // A key missing from the JSON leaves the Gson field null, and that null replaces the
        // empty-string default in ServerInfo.
        ServerInfo.sLessonVideoBase = instance.getLessonVideoBase();
        ServerInfo.sLessonDownloadBase = instance.getLessonDownloadBase();
        ServerInfo.sLessonQuestionBase = instance.getLessonQuestionBase();
        ServerInfo.sPointsPictureBase = instance.getPointsPictureBase();
        ServerInfo.sAdvertiseBase = instance.getAdvertiseBase();
        ServerInfo.sSchoolLogoBase = instance.getSchoolLogoBase();
        ServerInfo.sSchoolBannerBase = instance.getSchoolLogoBase();
        ServerInfo.sAlipayCallbackUrl = instance.getAlipayCallbackUrl();
        ServerInfo.sServiceAgreementUrl = instance.getServiceAgreementUrl();
        ServerInfo.sQuestionAnswerPackageBase = instance.getQuestionAnswerPackageBase();
        ServerInfo.sShareCourseUrl = instance.getShareCourseUrl();
        ServerInfo.sSchoolVideoBase = instance.getSchoolVideoBase();
        ServerInfo.sVideoStartAndEnd = instance.getVideoStartAndEnd();

        // Only open_status 0 turns the flag on. A value of 1, which is also the default when the
        // key is missing, or any other value turns it off.
        ServerInfo.sIsSpecialVersion = instance.getSpecialStatus() == 0;
        try {
            // 获取课程创建的scheme
            JSONObject json = new JSONObject(jsonStr);
            // cour_schema is required. If it is missing, the exception jumps to the catch and
            // baidu_play_set is not read, though the Gson values above are already published.
            ServerInfo.sCourseSchema = json.getString("cour_schema");
            // 获取百度播放所用到的参数
            if (json.has("baidu_play_set")) {
                // Once the object exists, each of the four keys is required. A missing one stops
                // the copy, so earlier BaiduInfo fields are updated and later ones keep their old
                // values.
                JSONObject baiduPlaySet = json.getJSONObject("baidu_play_set");
                BaiduInfo.appid = baiduPlaySet.getString("appid");
                BaiduInfo.AK = baiduPlaySet.getString("ak");
                BaiduInfo.SK = baiduPlaySet.getString("sk");
                BaiduInfo.bucket = baiduPlaySet.getString("bucket");
            }
        } catch (JSONException e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }


    }
}
