/*
 * Central store of app-wide constants: the preference file name and keys, extra keys,
 * lesson-source codes, layout widths and storage paths, plus the screen size read once from the
 * application context. String and int literals marked static final are compile-time constants, so
 * reading them does not load the class. Reading any other field, such as WORKSPACE,
 * ANDROID_DEVICE_ID or sWidthPixels, runs the static initializers, and those need
 * CourseApplication's context to be ready.
 */
package com.norsanix.wendaolesson.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.norsanix.wendaolesson.CourseApplication;

public final class WKConst {
  /**
   * The constructor throws even when it is reached by reflection, so the class stays a pure holder
   * of static members.
   */
  private WKConst() {
    /* cannot be instantiated */
    throw new IllegalStateException("New instance for tool class is not allowed!");
  }

  /**
   * Package-private, so only classes in this utils package can read this name and the KEY_
   * constants declared without public.
   */
  static final String PREFERENCES_NAME = "config";




  /**
   * Client type codes: 1 for a phone and 2 for a pad.
   */
  static final int CLIENT_TYPE_ANDROID_PHONE = 1;
  static final int CLIENT_TYPE_ANDROID_PAD = 2;

  //专门用于区分第三方推送,致个推
  @SuppressLint("HardwareIds")
  public static final String ANDROID_DEVICE_ID = Build.SERIAL;

  static final String KEY_FIRST_LAUNCH = "first_launch";

  static final String KEY_GETUI_CLIENT_ID = "getui_client_id";
  static final String KEY_USERNAME = "username";
  static final String KEY_PASSWORD = "passworld";

  static final String KEY_FORCE_LOGOUT_TIME = "getui_force_logout_time";
  static final String KEY_FORCE_LOGOUT = "getui_force_logout";

  //播放课程的来源,有直接点击列表的,有点击详情的,其他,
  public static final int LESSON_FROM_DETAIL = 0;
  public static final int LESSON_FROM_LIST = 1;
  public static final int LESSON_FROM_OTHER = 2;

  /**
   * Mutable and shared by the whole process; it starts at 0 and nothing in this class changes it.
   */
  public static int sDownloadTime = 0;

  /**
   * Each start or end key has an _OLD companion key, giving two slots per clip name.
   */
  public static final String KEY_NAME_VIDEO_START = "start_video_name";
  public static final String KEY_NAME_VIDEO_START_OLD = "start_video_name_old";
  public static final String KEY_NAME_VIDEO_END = "end_video_name";
  public static final String KEY_NAME_VIDEO_END_OLD = "end_video_name_old";
  public static final String KEY_NAME_PAY_ORDER_TITLE = "name";

  public static final String KEY_COURSE_TYPE = "course_type";// 混合课程和普通课程
  public static final String KEY_LESSON = "lesson"; //当前播放课程详情
  public static final String KEY_COURSE_ID = "course_id";
  public static final String KEY_COURSE_DETAIL = "course_detail";
  public static final String KEY_IS_MY_COURSE = "is_my_course";
  public static final String KEY_LESSON_LIST = "lesson_list";
  public static final String KEY_PLAY_LIST_ID = "play_list_id";
  public static final String KEY_PRODUCER = "producer";
  public static final String KEY_PRODUCER_ID = "producer_id";
  public static final String KEY_PLAYLIST = "playlist";
  public static final String KEY_NAME_VIP_TYPE = "vip_type_name";
  public static final String KEY_SHOW_WRONG_ONLY = "show_wrong_only";

  public static final String KEY_PROMOTIONS_STATE = "promotions_state";
  public static final String KEY_PROMOTION_ID = "promotion_id";
  public static final String KEY_POINT_MALL_STATE = "points_mall_tab_select_number";
  public static final String KEY_GIFT_ID = "points_mall_gift_id";
  public static final String KEY_GIFT_STATE = "points_mall_gift_state";

  //列表的index
  public static final String KEY_LESSON_LIST_INDEX = "lesson_list_index";
  //上个界面的标识(LESSON_FROM_LIST / LESSON_FROM_DETAIL / LESSON_FROM_OTHER)
  public static final String KEY_LESSON_FROM = "lesson_list_from";

  public static final String ACTION_LESSON_ADDED_WATCH = "com.norsanix.wendaolesson.ACTION_LESSON_ADDED_WATCH";
  public static final String KEY_PAYMENT_INFO = "payment_info";//生成支付订单,返回的支付信息的KEY
  public static final String KEY_REANSWER = "reanswer";//从习题列表进入习题详情且重做时

  /**
   * These widths are in dp, while sWidthPixels is in pixels, so a density conversion is needed
   * before the two are compared.
   */
  public static final int COURSE_GRID_ITEM_WIDTH_DP = 220; // 课程列表每一项的宽度,dp
  public static final int QUESTION_PICKER_ITEM_WIDTH_DP = 60;

  /**
   * Values 0 and 1 tell the start clip from the end clip.
   */
  public static final int VIDEO_START = 0;
  public static final int VIDEO_END = 1;

  /**
   * 工作目录. /sdcard/WDSC
   */
  public static final String WORKSPACE = Environment.getExternalStorageDirectory() + "/WDSC";

  /**
   * This file URL is written out in full and is not built from WORKSPACE, so changing one does not
   * change the other.
   */
  @SuppressLint("SdCardPath")
  public static final String PATH_VIDEO_HTML = "file:///sdcard/WDSC/video/video.html";
  /**
   * The trailing slash lets a file name be appended directly, for example WORKSPACE +
   * "/startAndEnd/" + "a.mp4".
   */
  public static final String PATH_VIDEO_COURSE_TITLE = WKConst.WORKSPACE + "/startAndEnd/";

  /**
   * This runs when the class is initialized, so CourseApplication.getContext() must already return
   * a context before any non-constant field here is first read.
   */
  private static final DisplayMetrics DISPLAY_METRICS = CourseApplication.getContext().getResources()
      .getDisplayMetrics();
  /**
   * Both values are taken once at class initialization and are not refreshed by this class;
   * callers can also overwrite them.
   */
  public static int sWidthPixels = DISPLAY_METRICS.widthPixels;
  public static int sHeightPixels = DISPLAY_METRICS.heightPixels;
}
