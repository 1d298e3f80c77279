/*
 * Runs app startup: onCreate registers with the WeChat SDK, colours the status bar and asks for
 * storage write permission, and a denial finishes the activity. Once permission is held, a font
 * file is prepared and a background fetch of server info starts, unless the device is offline,
 * which goes straight to the login screen. A failed fetch posts a message to the static handler,
 * which shows the retry dialog through the static dialog, fragment manager and saved-state flag. A
 * successful fetch opens the login screen, auto-logs in with saved credentials or opens the main
 * tabs, then checks the head and tail videos.
 */
package com.norsanix.wendaolesson.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.selvelio.wktkernel.FontLibrary;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.SplashDialog;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.VipMyInfo;
import com.norsanix.wendaolesson.model.WkUser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.task.VideoDownloadThread;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;
import com.norsanix.wendaolesson.utils.WkHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The retry dialog's callback is onRedoCallback, which reruns doBasicParse.
 */
@SuppressLint("ValidFragment")
public class SplashActivity extends AbsBaseActivity implements SplashDialog.DialogRedoCallback {
  /**
   * Request code for the login screen; onActivityResult does not check it, so any OK result opens
   * the main tabs.
   */
  public static final int REQ_SPLASH = 1;
  private static final int PERMISSIONS_REQUEST_CODE = 1;
  /**
   * Static so the static handler can reach it; a new dialog replaces it on every onCreate.
   */
  @SuppressLint("StaticFieldLeak")
  private static SplashDialog sDialog = null;
  /**
   * Captured in onCreate and used only by the handler to show the dialog.
   */
  private static FragmentManager sManager = null;
  /**
   * Set on any state save or restore and cleared on resume, so the failure dialog is not shown
   * while state is saved; showing a fragment after state is saved throws.
   */
  private static boolean sIsSaved = false;
  /**
   * Kept so doBasicParse can skip starting a second fetch while one is still running, for example
   * when retry is tapped twice.
   */
  private AsyncTask<Void, Void, ErrorHandler> mInitTask;
  /**
   * Posting through this handler instead of showing the dialog directly lets the handler check the
   * saved-state flag first.
   */
  private final MyHandler mHandler = new MyHandler(this);
  private ProgressBar mProgress = null;
  private TextView mText = null;

  /**
   * Restoring state also sets the flag; only onResume clears it again.
   */
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    sIsSaved = true;
    Logger.d("TAG", "onRestoreInstanceState");
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override public void onRedoCallback() {
    doBasicParse();
  }

  private void regToWx() {
    IWXAPI api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
    //将应用的appId注册到微信
    api.registerApp("WX_APP_ID_PLACEHOLDER");

  }

  /**
   * The views are found before requestPermissions because, with permission already held, it calls
   * doBasicParse at once, which writes to mText and mProgress.
   */
  @Override @TargetApi(21) protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.d("TAG", "onCreate");
    setContentView(R.layout.activity_splash);
    regToWx();
    sManager = getSupportFragmentManager();

    // setStatusBarColor exists only from API 21, so older devices keep the default bar colour.
    if (Utils.hasLollipop()) {
      getWindow().setStatusBarColor(ContextCompat.getColor(CourseApplication.getContext(),
          R.color.color_ui_accent_green));
    }

    sDialog = new SplashDialog();
    mProgress = (ProgressBar) findViewById(R.id.seekbar_progress);
    mText = (TextView) findViewById(R.id.text);
    requestPermissions();
  }

  /**
   * Prefers the system fallback font; if that file is missing, the bundled HanSans.ttc is copied
   * into the workspace fonts folder and used instead, which needs the storage permission. Either
   * path is registered with FontLibrary under the name FontDefault.
   */
  private void initFonts() {
    String fontPath;
    fontPath = Environment.getRootDirectory() + "/fonts/DroidSansFallback.ttf";
    if (!new File(fontPath).exists()) {
      Utils.writeFontsToSD(this, "HanSans.ttc", WKConst.WORKSPACE + "/fonts/");
      fontPath = WKConst.WORKSPACE + "/fonts/HanSans.ttc";
    }
    Logger.d("Assets", fontPath);
    new FontLibrary().AppendFont("FontDefault", fontPath);
  }

  private void requestPermissions() {
    // If the permission is not yet held, startup continues in onRequestPermissionsResult instead.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          PERMISSIONS_REQUEST_CODE);
    } else {
      initFonts();
      doBasicParse();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == PERMISSIONS_REQUEST_CODE) {
      // An empty result array, as when the request is cancelled, counts as a denial and finishes
      // the activity.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        initFonts();
        doBasicParse();
      } else {
        finish();
      }
    }
  }

  /**
   * Only when both stored names are empty does this unzip the bundled clips and record head.mp4 as
   * the start name; after that the start name is non-empty, so the unzip is not repeated. The
   * update check runs every time.
   */
  private void setVideoHeadAndTail() {
    if (Preferences.getStartName().equals("") && Preferences.getEndName().equals("")) {
      try {
        Utils.unZip(CourseApplication.getContext(), "startAndEnd.zip",
            WKConst.PATH_VIDEO_COURSE_TITLE, true);
        Preferences.saveStartAndEndName("start_video_name", "head.mp4");
        Preferences.saveStartAndEndName("end_video_name", "");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    doDownloadVideo();
  }

  /**
   * Sends the current start and end names to the server; code 0 with s_isUpdata or e_isUpdata
   * equal to 1 starts one download thread per changed clip, keyed by the same preference names
   * saved above. A null response does nothing.
   */
  private void doDownloadVideo() {
    new AsyncTask<Void, Void, String>() {
      @Override protected String doInBackground(Void params) {
        Logger.i("zxxtag", "startAndEnd startName:"
            + Preferences.getStartName()
            + "  endName:"
            + Preferences.getEndName()
            + "  oldStartName:"
            + Preferences.getOldStartName()
            + " oldEndName:"
            + Preferences.getOldEndName());
        return Parser.parseCheckVideoUpdate(Preferences.getStartName(), Preferences.getEndName());
      }

      @Override protected void onPostExecute(String results) {
        super.onPostExecute(results);
        if (results != null) {

          JSONObject json;
          try {
            Logger.i("zxxtag", "parseCheckVideoUpdate:" + results);
            json = new JSONObject(results);
            if (json.getInt("code") == 0) {
              if (json.getInt("s_isUpdata") == 1) {
                String startName = json.getJSONObject("data").getString("play_start");
                new VideoDownloadThread(startName, "start_video_name").start();
              }
              if (json.getInt("e_isUpdata") == 1) {
                String endName = json.getJSONObject("data").getString("play_end");
                new VideoDownloadThread(endName, "end_video_name").start();
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The title video folder is created for any non-null response, even if the JSON failed
          // to parse.
          File file = new File(WKConst.PATH_VIDEO_COURSE_TITLE);
          if (!file.exists()) {
            file.mkdirs();
          }
        }
      }
    }.execute(Executors.newSingleThreadExecutor(), null);
  }

  /**
   * Shows progress text and starts the server-info fetch on its own single-thread executor.
   */
  private void doBasicParse() {
    if (!isNetworkConnected()) {
      startLoginActivity();
    } else {
      if (mInitTask != null && mInitTask.isRunning()) {
        return;
      }

      mText.setText(R.string.str_initializes_the_network);
      mProgress.setVisibility(View.VISIBLE);

      mInitTask = new AsyncTask<Void, Void, ErrorHandler>() {
        @Override protected ErrorHandler doInBackground(Void params) {
          ErrorHandler errorHandler = new ErrorHandler();
          Parser.parseServerInfo(errorHandler);
          return errorHandler;
        }

        @Override protected void onPostExecute(ErrorHandler results) {
          super.onPostExecute(results);

          mProgress.setVisibility(View.INVISIBLE);

          // On failure, nothing navigates; the activity stays until the dialog's retry or the user
          // leaves.
          if (!results.success()) {
            Message msg = mHandler.obtainMessage(MyHandler.DIALOG_ALERT);
            msg.sendToTarget();
          } else {
            // A special version always goes through the login screen, ignoring saved credentials.
            if (ServerInfo.sIsSpecialVersion) {
              startLoginActivity();
            } else {
              // Auto-login needs both a saved account and a saved password; if either is empty, the
              // main tabs open without a login.
              if (!Preferences.getUserAccount().equalsIgnoreCase("") && !Preferences.getUserPassword()
                  .equalsIgnoreCase("")) {
                final String user = Preferences.getUserAccount();
                final String pwd = Preferences.getUserPassword();

                doLogin(user, pwd);
              } else {
                startMainActivity();
              }
            }
            // Runs on every successful fetch, after navigation has already been started.
            setVideoHeadAndTail();
          }
        }
      };

      // A freshly built task is always PENDING, so this check passes each time it is reached.
      if (mInitTask.getStatus() == AsyncTask.Status.PENDING) {
        mInitTask.execute(Executors.newSingleThreadExecutor(), null);
      }
    }
  }

  @Override protected void onPause() {
    Logger.d("TAG", "onPause");
    super.onPause();
  }

  @Override protected void onResume() {
    Logger.d("TAG", "onResume");
    super.onResume();
    // Clearing the flag here lets a later failure show the dialog again.
    sIsSaved = false;
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    Logger.d("TAG", "onSaveInstanceState");
    sIsSaved = true;
    super.onSaveInstanceState(outState);
  }

  /**
   * The background step stores whatever login returns as the global user and record manager.
   * Afterwards, success with a logged-in user starts a VIP lookup; for a lapsed membership with a
   * remaining-day count below 3 a toast appears, so 2 toasts and 3 does not.
   */
  private void doLogin(final String username, final String password) {
    mProgress.setVisibility(View.VISIBLE);
    mText.setText(R.string.str_login);
    new AsyncTask<Void, Void, ErrorHandler>() {
      @SuppressWarnings("ConstantConditions")
      @Override protected ErrorHandler doInBackground(Void params) {
        ErrorHandler errorHandler = new ErrorHandler();
        WkUser user = Parser.login(username, password,
            Utils.getDeviceType(getActivity()), Utils.getDeviceMac(getActivity()),
            Preferences.getClientID(), errorHandler);
        Global.getInstance().setUser(user);
        WkHelper.getInstance().setRecordManager(user);
        return errorHandler;
      }

      @Override protected void onPostExecute(final ErrorHandler result) {
        super.onPostExecute(result);
        if (result.success() && Global.getInstance().isLogin()) {

          new AsyncTask<Void, Void, VipMyInfo>() {
            @Override protected VipMyInfo doInBackground(Void params) {
              return Parser.parseVipMyInfo(ErrorHandler.getDefault());
            }

            @Override protected void onPostExecute(VipMyInfo results) {
              super.onPostExecute(results);
              Global.getInstance().getUser().setVipInfo(results);
              if (results.getData() != null) {
                if (results.getData().isLost()) {
                  if (results.getData().getDistanceCurrentDay() < 3) {
                    Utils.toast(SplashActivity.this,
                        String.format(getString(R.string.str_vip_toast_remain), results.getData()
                            .getDistanceCurrentDay()));
                  }
                }
              }
            }
          }.execute(Executors.newSingleThreadExecutor(), null);
        } else {
          Utils.toast(getActivity(),
              CourseApplication.getContext().getString(R.string.str_automatic_login_failed));
        }

        // The main tabs open whether the login succeeded or failed; the VIP lookup finishes after
        // this in the background.
        startMainActivity();
      }
    }.execute(Executors.newSingleThreadExecutor(), null);
  }

  /**
   * Any result other than OK from the login screen leaves the splash screen shown.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      startMainActivity();
    }
  }

  private void startLoginActivity() {
    startActivityForResult(new Intent(this, LoginActivity.class), REQ_SPLASH);
  }

  /**
   * Finishing the splash keeps Back from the main tabs from returning here.
   */
  private void startMainActivity() {
    startActivity(new Intent(this, MainTabActivity.class));
    finish();
  }

  /**
   * Static with a weak reference, so pending messages do not keep the activity alive; messages
   * arriving after it is gone are ignored.
   */
  private static class MyHandler extends Handler {
    public static final int DIALOG_ALERT = 0;
    private final WeakReference<SplashActivity> mActivityWeakReference;

    MyHandler(SplashActivity activity) {
      mActivityWeakReference = new WeakReference<>(activity);
    }

    @Override public void handleMessage(Message msg) {
      SplashActivity activity = mActivityWeakReference.get();
      if (activity != null) {
        super.handleMessage(msg);
        switch (msg.what) {
          case DIALOG_ALERT:
            // While state is saved the message is dropped, not deferred, so the dialog waits for
            // another failure; the isAdded check stops a second copy being shown.
            if (!sIsSaved) {
              if (!sDialog.isAdded()) {
                sDialog.show(sManager, "alert");
              }
            }
            break;
          default:
            break;
        }
      }
    }
  }
}
