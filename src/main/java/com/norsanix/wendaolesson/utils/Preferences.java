/*
 * Static access to the app's "config" SharedPreferences through the application context. Each save
 * commits synchronously, missing strings read as "", and missing booleans read as true. The video
 * name getters check that the named file still exists and clear the stored name when it does not.
 */
package com.norsanix.wendaolesson.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.norsanix.wendaolesson.CourseApplication;

import java.io.File;

public class Preferences {

    private static final String APP_VERSION = "app_version";
    private static final String USER_ACCOUNT = "username";
    private static final String USER_PASSWORD = "passworld";
    private static final String BASE_URL = "serverAddress";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String QUESTION_FIRST_LAUNCH = "question_launch";

    public static void saveClientID(String cid) {
        saveString("getui_client_id", cid);
    }

    public static String getClientID() {
        // An absent or empty id is reported as eight zeros.
        return getString("getui_client_id").equals("") ? "00000000" : getString("getui_client_id");
    }

    public static void setForceLogout(boolean isForceLogout, long deadTime) {
        saveBoolean("getui_force_logout", isForceLogout);
        if (!isForceLogout) {
            // On Android, putString with null removes the key, so getForceLogoutTime then falls
            // back to the current time.
            saveString("getui_force_logout_time", null);
        } else {
            saveString("getui_force_logout_time", Long.toString(deadTime));
        }
    }

    public static boolean isForceLogout() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean("getui_force_logout", false);
    }

    public static long getForceLogoutTime() {
        SharedPreferences sp = getSharedPreferences();
        // A missing time defaults to now in milliseconds.
        String deadTime = sp.getString("getui_force_logout_time", Long.toString(System.currentTimeMillis()));
        return Long.parseLong(deadTime);
    }

    public static void saveAppVersion(String version) {
        saveString(APP_VERSION, version);
    }

    public static String getAppVersion() {
        return getString(APP_VERSION);
    }

    public static void saveUserAccount(String userID) {
        saveString(USER_ACCOUNT, userID);
    }

    public static String getUserAccount() {
        return getString(USER_ACCOUNT);
    }

    public static void saveUserPassword(String password) {
        saveString(USER_PASSWORD, password);
    }

    public static String getUserPassword() {
        return getString(USER_PASSWORD);
    }

    public static void saveBaseUrl(String url) {
        saveString(BASE_URL, url);
    }

    public static String getBaseUrl() {
        return getString(BASE_URL);
    }

    public static String getStartName() {
        return getNameIfFileExist("start_video_name");
    }

    public static String getEndName() {
        return getNameIfFileExist("end_video_name");
    }

    /**
     * A stored name whose file is missing is reset to "" in the preferences and returned as "".
     */
    private static String getNameIfFileExist(String videoName) {
        String name = getString(videoName);
        File startVideoFile = new File(WKConst.PATH_VIDEO_COURSE_TITLE + name);
        if (!startVideoFile.exists()) {
            saveStartAndEndName(videoName, "");
            name = "";
        }
        return name;
    }

    public static String getOldStartName() {
        return getNameIfFileExist("start_video_name_old");
    }

    public static String getOldEndName() {
        return getNameIfFileExist("end_video_name_old");
    }

    public static void saveStartAndEndName(String videoName, String videoContent) {
        Logger.i("zxxtag", "saveStartAndEndName key:" + videoName + "    name:" + videoContent);
        saveString(videoName, videoContent);
    }

    public static void clearUser() {
        // Only the password is cleared; the account name is kept.
        saveUserPassword(null);
    }

    /**
     * Both keys are removed through null values.
     */
    public static void clearUserAndToken() {
        saveUserAccount(null);
        saveUserPassword(null);
    }

    public static void clearUrl() {
        saveBaseUrl(null);
    }

    public static void saveFirstLaunch(Boolean firstLaunch) {
        saveBoolean(FIRST_LAUNCH, firstLaunch);
    }

    public static Boolean getFirstLaunch() {
        return getBoolean(FIRST_LAUNCH);
    }

    public static void saveQuestionLaunch(Boolean firstLaunch) {
        saveBoolean(QUESTION_FIRST_LAUNCH, firstLaunch);
    }

    public static Boolean getQuestionLaunch() {
        return getBoolean(QUESTION_FIRST_LAUNCH);
    }

    @SuppressLint("ApplySharedPref")
    private static void saveString(String key, String value) {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static String getString(String key) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getString(key, "");
    }

    @SuppressLint("ApplySharedPref")
    private static void saveBoolean(String key, Boolean value) {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        // A null Boolean throws NullPointerException when it is unboxed here.
        editor.putBoolean(key, value);
        editor.commit();
    }

    private static Boolean getBoolean(String key) {
        SharedPreferences sp = getSharedPreferences();
        // Defaults to true, so first-launch flags read true until they are saved as false.
        return sp.getBoolean(key, true);
    }

    private static SharedPreferences getSharedPreferences() {
        return CourseApplication.getContext().getSharedPreferences("config",
                Context.MODE_PRIVATE);
    }

}
