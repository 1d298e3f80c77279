/*
 * Shows a username and password sign-in screen, prefilled from saved preferences, and sends the
 * credentials through Parser.login on a background executor. On success it saves the account, puts
 * the user in Global, fetches VIP info, then sets RESULT_OK and finishes, relaunching
 * MainTabActivity when needed. The "from" intent extra tells whether the screen opened after a
 * forced logout, which brings a ForceLogoutDialog on resume and a route back to the main tabs, or
 * after a normal logout. QQ and WeChat sign-in go through UMShareAPI OAuth and only fetch and
 * toast a nickname. A static fragment manager, context and progress fragment are shared with the
 * nested static EditDialog for forgot-password requests, so onCreate must run before that dialog
 * uses them.
 */
package com.norsanix.wendaolesson.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.ErrorInfoDialog;
import com.norsanix.wendaolesson.fragment.ForceLogoutDialog;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.VipMyInfo;
import com.norsanix.wendaolesson.model.WkUser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WkHelper;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class LoginActivity extends AbsDialogActivity {
    /**
     * Request code sent with the READ_PHONE_STATE request in requestPermissions.
     */
    public static final int READ_PHONE_STATE_REQUEST_CODE = 1;
    /**
     * Passed to doOtherLogin, where TYPE_QQ selects SHARE_MEDIA.QQ and any other value falls to
     * WEIXIN.
     */
    private static final int TYPE_QQ = 2;
    private static final int TYPE_WEIXIN = 3;
    /**
     * 从登陆强制退出的对话框跳转登陆界面 传值使用的key
     */
    public final static String KEY_INTENT_FROM = "from";
    /**
     * 从登陆强制退出的对话框跳转登陆界面 传递的值
     */
    public final static int DATA_FROM_FORCE_LOGOUT = 1;
    /**
     * Value of the "from" extra for a launch after a normal logout; a successful login then opens
     * MainTabActivity, as after a forced logout, but the back key does not.
     */
    public final static int DATA_FROM_LOGOUT = 2;

    /**
     * Set in onCreate and used by EditDialog's result toast; held statically because EditDialog is
     * a static class with no reference to this activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    /**
     * Fragment manager of the latest LoginActivity, through which EditDialog shows the progress
     * and error dialogs.
     */
    private static FragmentManager sManager;
    @SuppressLint("StaticFieldLeak")
    private static ProgressFragment sDialog = null;// 弹出进度对话框
    private EditText mEditUser = null;
    private EditText mEditPwd = null;
    private ImageView mImgClear = null;
    private Button mBtnLogin = null;

    private EditDialog mDialogEdit;
    private ForceLogoutDialog mDialogForceLogout;
    /**
     * Written by the login task's background thread and read later on the main thread by
     * notifyLoginSuccess.
     */
    private WkUser mUser;

    private boolean mIsFromForce = false;// 是否是他处登录 强制下线过来的Intent
    /**
     * Copied from mIsFromForce in onCreate but never cleared in onResume, so the route back to the
     * main tabs survives after the force-logout dialog was shown.
     */
    private boolean mIsBackToMain = false;// 是不是需要跳回Main
    private boolean mIsFromLogout = false;// 是不是从正常登出后跳转至登录界面

    /**
     * 第三方授权登陆的实例
     */
    private UMShareAPI mUMShareAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Logger.i("zxxtag", "LoginActivity  onCreate");
        // Phones get the login title bar layout, tablets keep the default one, and the register
        // view is looked up in whichever bar is set.
        if (!Utils.isTablet(this)) {
            setTitleBarView(R.layout.action_bar_login);
        }
        View registerView = getTitleBar().getView().findViewById(R.id.tv_actionbar_register);
        // The register entry is hidden whenever sIsSpecialVersion is set.
        if (ServerInfo.sIsSpecialVersion) {
            registerView.setVisibility(View.GONE);
        } else {
            registerView.setVisibility(View.VISIBLE);
            registerView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Request code 0; its result goes through onActivityResult, which forwards
                    // every result to UMShareAPI.
                    startActivityForResult(new Intent(getActivity(), RegisterActivity.class), 0);
                }
            });
        }

        // Both flags read the same "from" extra with default 0, so at most one is true and a
        // missing extra leaves both false.
        if (getIntent() != null) {
            /** 强制登出时带过来的参数，表示是否是因为被迫退出而启动的。 */
            mIsFromForce = getIntent().getIntExtra("from", 0) == DATA_FROM_FORCE_LOGOUT;
            /** 拿到强制登出而启动LoginActivity的intent时需要重定向至主界面 */
            mIsBackToMain = mIsFromForce;
            /** 判断是否是从登出界面启动 */
            mIsFromLogout = getIntent().getIntExtra("from", 0) == DATA_FROM_LOGOUT;
        }

        Logger.i("zxxtag", "LoginActivity  onCreate isFromForce:" + mIsFromForce);
        // Every new instance overwrites these static handles, so EditDialog always works through
        // the most recently created LoginActivity.
        sManager = getSupportFragmentManager();
        sContext = getActivity();
        // Must exist before doOtherLogin or onActivityResult, which both call it.
        mUMShareAPI = UMShareAPI.get(this);
        initView();
        requestPermissions();
    }

    /**
     * 初始化UI控件以及添加相应的监听
     */
    private void initView() {
        mImgClear = (ImageView) findViewById(R.id.img_clear_text);
        mBtnLogin = (Button) findViewById(R.id.tv_login);
        mEditUser = (EditText) findViewById(R.id.edittext_username);
        mEditPwd = (EditText) findViewById(R.id.edittext_password);
        ImageView imgUserClear = (ImageView) findViewById(R.id.img_clear_username_text);
        // A fresh progress fragment per creation replaces the shared static one.
        sDialog = new ProgressFragment();

        // Prefills the credentials saved by the last successful password login; setSelection then
        // puts each cursor at the end of its text.
        mEditUser.setText(Preferences.getUserAccount());
        mEditPwd.setText(Preferences.getUserPassword());
        mEditUser.setSelection(mEditUser.getText().length());
        mEditPwd.setSelection(mEditPwd.getText().length());

        imgUserClear.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mEditUser.setText("");
            }
        });
        mImgClear.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mEditPwd.setText("");
            }
        });

        mEditUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon shows only while the field has text; INVISIBLE keeps its layout
                // space.
                imgUserClear.setVisibility(editable.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                // Each watcher re-checks the button colour because it depends on both fields.
                setLoginColor();
            }
        });

        mEditPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    mImgClear.setVisibility(View.VISIBLE);
                } else {
                    mImgClear.setVisibility(View.INVISIBLE);
                }
                setLoginColor();
            }
        });

        mBtnLogin.setOnClickListener(mLoginClickListener);
        // Created once and reused; the isAdded check below keeps a quick double tap from showing
        // it twice.
        mDialogEdit = new EditDialog();
        // The force-logout dialog is built only for a forced-logout launch, the only case in which
        // onResume touches it.
        if (mIsFromForce) {
            mDialogForceLogout = new ForceLogoutDialog();
        }

        // A plain lambda, not OnSingleClickListener, so only the isAdded check guards against
        // repeated taps.
        findViewById(R.id.text_forget_pwd).setOnClickListener(v -> {
            if (!mDialogEdit.isAdded()) {
                mDialogEdit.show(getSupportFragmentManager(), "dialog");
            }

        });
        // QQ授权登陆
        findViewById(R.id.btn_login_qq).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                doOtherLogin(TYPE_QQ);
            }
        });
        // 微信授权登陆
        findViewById(R.id.btn_login_weixin).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                doOtherLogin(TYPE_WEIXIN);
            }
        });

    }

    /**
     * 判断用户名和密码不为空设置登录按钮的显示效果
     */
    private void setLoginColor() {
        // Full white when both fields have text, otherwise white with alpha 0xb3; the button stays
        // clickable either way and the click handler rejects empty input itself.
        if (mEditPwd.getText().length() > 0 && mEditUser.getText().length() > 0) {
            mBtnLogin.setTextColor(Color.parseColor("#ffffff"));
        } else {
            mBtnLogin.setTextColor(Color.parseColor("#b3ffffff"));
        }
    }

    private void doOtherLogin(int type) {
        SHARE_MEDIA media = (type == TYPE_QQ) ? SHARE_MEDIA.QQ : SHARE_MEDIA.WEIXIN;
        // The OAuth result returns through onActivityResult, which hands it to mUMShareAPI, which
        // then calls this listener.
        mUMShareAPI.doOauthVerify(this, media, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                // For QQ, the returned openid, access_token and expires_in build a Tencent token
                // to load the profile; only the nickname is toasted and no app session is created.
                if (share_media == SHARE_MEDIA.QQ) {
                    Logger.i("zxxtag", "map:" + map.keySet());
                    Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", LoginActivity.this);
                    tencent.setOpenId(map.get("openid"));
                    tencent.setAccessToken(map.get("access_token"), map.get("expires_in"));
                    UserInfo userinfo = new UserInfo(LoginActivity.this, tencent.getQQToken());
                    userinfo.getUserInfo(new IUiListener() {
                        @Override
                        public void onComplete(Object response) {
                            Logger.i("zxxtag", "UserInfo:" + response.toString());
                            // A missing nickname key ends in the JSONException branch, so no toast
                            // appears.
                            JSONObject object = (JSONObject) response;
                            try {
                                String nickName = object.getString("nickname");
                                Utils.toast(LoginActivity.this, nickName + CourseApplication.getContext().getString(R.string.str_login_successful));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(UiError uiError) {
                            Utils.toast(LoginActivity.this, CourseApplication.getContext().getString(R.string.str_failure_user_access_to_information));
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                } else if (share_media == SHARE_MEDIA.WEIXIN) {
                    // For WeChat, the profile is fetched off the main thread by
                    // Parser.getWeixinUserinfo on a new single-thread executor.
                    new com.norsanix.wendaolesson.task.AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void params) {
                            return Parser.getWeixinUserinfo(map.get("access_token"), map.get("openid"));
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            Logger.i("zxxtag", "Weixin User Info:" + result);
                            try {
                                // A parse failure or missing nickname is only logged, with no
                                // message to the user.
                                JSONObject obj = new JSONObject(result);
                                String nickname = obj.getString("nickname");
                                Utils.toast(LoginActivity.this, nickname + CourseApplication.getContext().getString(R.string.str_we_chat_login_successfully));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }.execute(Executors.newSingleThreadExecutor(), null);
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                // Any OAuth failure for either platform gives the same generic login-failed toast.
                Utils.toast(LoginActivity.this, CourseApplication.getContext().getString(R.string.str_login_failed));
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });
    }

    /**
     * 请求读取手机状态的权限
     */
    private void requestPermissions() {
        // Asks only when the permission is not yet granted; the screen goes on without waiting for
        // the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
        }
    }

    /**
     * 登陆按钮对应的点击事件
     */
    private final OnClickListener mLoginClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            final String username = mEditUser.getText().toString();
            final String password = mEditPwd.getText().toString();
            // Both fields must be non-empty; otherwise only a toast appears and no request is
            // made.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                sDialog.setMessage(getString(R.string.str_is_login));
                // The progress fragment stays up until onPostExecute dismisses it.
                sDialog.show(getSupportFragmentManager(), "dialog");
                AsyncTask<Void, Void, ResultWrapper> task = new AsyncTask<Void, Void, ResultWrapper>() {
                    @Override
                    protected ResultWrapper doInBackground(Void params) {
                        Logger.i("zxxtag", "Login submit client id:" + Preferences.getClientID());
                        ErrorHandler error = new ErrorHandler();
                        // Runs on the background thread and gives error to Parser.login to report
                        // failures; the user also goes into mUser because notifyLoginSuccess reads
                        // it from there.
                        mUser = Parser.login(username, password, Utils.getDeviceType(getActivity()),
                                Utils.getDeviceMac(getActivity()), Preferences.getClientID(), error);

                        // Bundles user and error because doInBackground can return only one value.
                        ResultWrapper result = new ResultWrapper();
                        result.mUser = mUser;
                        result.mError = error;
                        return result;
                    }

                    @Override
                    protected void onPostExecute(ResultWrapper result) {
                        super.onPostExecute(result);
                        // dismissAllowingStateLoss avoids the exception a normal dismiss throws if
                        // the activity saved its state while the request ran.
                        sDialog.dismissAllowingStateLoss();
                        // Success needs both a user object and error code 0; a returned user with
                        // code 1 still counts as a failure.
                        if (result.mUser != null && result.mError.getCode() == 0) {
                            // 保存用户账号密码到本地
                            Preferences.saveUserAccount(username);
                            Preferences.saveUserPassword(password);
                            Global.getInstance().setUser(result.mUser);
                            MobclickAgent.onProfileSignIn(username);
                            notifyLoginSuccess();
                        } else {
                            // A failure with a null or empty message closes quietly, with no
                            // dialog.
                            if (result.mError.getMessage() != null && !"".equals(result.mError.getMessage())) {
                                ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(result.mError.getMessage());
                                errorDialog.show(getSupportFragmentManager(), "error_info");
                            }
                        }
                    }
                };
                // Each login runs on its own new single-thread executor.
                task.execute(Executors.newSingleThreadExecutor(), null);
            } else {
                Utils.toast(LoginActivity.this, CourseApplication.getContext().getString(R.string.str_the_user_name_or_password_cannot_be_empty));
            }
        }
    };

    /**
     * 在登录成功的时候进行一些相关值的传递并跳转
     */
    private void notifyLoginSuccess() {
        // Uses mUser, the same object just put into Global.
        WkHelper.getInstance().setRecordManager(mUser);
        Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_login_successful));

        AsyncTask<Void, Void, VipMyInfo> task = new AsyncTask<Void, Void, VipMyInfo>() {
            @Override
            protected VipMyInfo doInBackground(Void params) {
                // ErrorHandler.getDefault() is passed, so no error detail is checked here.
                return Parser.parseVipMyInfo(ErrorHandler.getDefault());
            }

            @Override
            protected void onPostExecute(VipMyInfo result) {
                super.onPostExecute(result);
                // The try catches any exception, such as a null result whose getData() throws, so
                // the screen still sets its result and finishes below.
                try {
                    Global.getInstance().getUser().setVipInfo(result);
                    // Warns only when the membership is marked lost and fewer than 3 days remain;
                    // a distance of 2 is formatted into the reminder, while 3 shows nothing.
                    if (result.getData() != null && result.getData().isLost() && result.getData().getDistanceCurrentDay() < 3) {
                        Utils.toast(LoginActivity.this, String.format(getString(R.string.str_vip_toast_remain), result.getData().getDistanceCurrentDay()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // RESULT_OK is set whether or not the VIP info loaded.
                setResult(Activity.RESULT_OK);
                // sForceIndex is set to 2 before the launch so MainTabActivity opens that tab, for
                // both forced and normal logout arrivals.
                if (mIsBackToMain || mIsFromLogout) {
                    MainTabActivity.sForceIndex = 2;
                    Intent intent = new Intent(LoginActivity.this, MainTabActivity.class);
                    intent.putExtra("from", MainTabActivity.FROM_LOGIN);
                    startActivity(intent);
                }
                finish();
            }
        };

        task.execute(Executors.newSingleThreadExecutor(), null);
    }


    @Override
    public void onBackPressed() {
        // For the special version the app-finishing call runs first, and the back handling below
        // still runs after it.
        if (ServerInfo.sIsSpecialVersion) {
            GuideActivity.finishApp(this);
        }

        // After a forced logout, back also relaunches the main tabs on tab index 2 before this
        // screen closes.
        if (mIsBackToMain) {
            MainTabActivity.sForceIndex = 2;
            Intent intent = new Intent(this, MainTabActivity.class);
            intent.putExtra("from", MainTabActivity.FROM_LOGIN);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.i("zxxtag", "LoginActivity onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("zxxtag", "LoginActivity  onResume isForce:" + mIsFromForce);
        /*如果是被他人强制注销掉直接显示强制登出的对话框*/
        if (mIsFromForce) {
            if (!mDialogForceLogout.isAdded()) {
                mDialogForceLogout.show(sManager, "forceLogout");
            }
            // Cleared so the dialog shows only on the first resume, not on every return to this
            // screen.
            mIsFromForce = false;
        }
        // If Global already holds a user, this screen reports RESULT_OK and closes at once without
        // showing the form.
        if (Global.getInstance().getUser() != null) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }


    private class ResultWrapper {
        WkUser mUser;
        ErrorHandler mError;
    }

    /**
     * 显示忘记密码对话框
     */
    public static class EditDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the DialogBase style, and the inflated layout supplies its own cancel and OK
            // buttons.
            Dialog dialog = new Dialog(getActivity(), R.style.DialogBase);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_forgot_pwd, null);
            dialog.setContentView(v);
            v.findViewById(R.id.btn_cancel).setOnClickListener(view -> dismissAllowingStateLoss());

            final EditText username = (EditText) v.findViewById(R.id.edittext_username);
            final EditText editEmail = (EditText) v.findViewById(R.id.edittext_email);

            v.findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String user = username.getText().toString();
                    // The username is checked before the email; the first empty field stops with a
                    // toast and leaves the dialog open.
                    if (TextUtils.isEmpty(user)) {
                        Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_user_name_not_be_empty));
                        return;
                    }
                    final String email = editEmail.getText().toString();
                    if (TextUtils.isEmpty(email)) {
                        Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_email_cannot_be_empty));
                        return;
                    }

                    // The input dialog closes before the request starts, so the progress fragment
                    // takes its place.
                    dismissAllowingStateLoss();

                    // Uses the activity's static sDialog and sManager because this static class
                    // holds no activity reference.
                    sDialog.setMessage(getString(R.string.str_in_operation));
                    sDialog.show(sManager, "dialog");
                    AsyncTask<Void, Void, ErrorHandler> task = new AsyncTask<Void, Void, ErrorHandler>() {
                        @Override
                        protected ErrorHandler doInBackground(Void params) {
                            ErrorHandler error = new ErrorHandler();
                            Parser.forgotPasswd(user, email, error);
                            return error;
                        }

                        @Override
                        protected void onPostExecute(ErrorHandler error) {
                            super.onPostExecute(error);
                            sDialog.dismissAllowingStateLoss();
                            // On success the toast adds the server's message after the success
                            // text.
                            if (error.success()) {
                                Utils.toast(sContext, CourseApplication.getContext().getString(R.string.str_operation_is_successful) + error.getMessage());
                            } else {
                                // A failure with a null or empty message shows nothing.
                                if (error.getMessage() != null && !error.getMessage().equals("")) {
                                    ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(error.getMessage());
                                    errorDialog.show(sManager, "error_info");
                                }
                            }
                        }
                    };
                    task.execute(Executors.newSingleThreadExecutor(), null);
                }
            });
            // Outside taps do not close it, so only cancel or a valid submit dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets UMShareAPI deliver the OAuth result to the listener set in doOtherLogin.
        mUMShareAPI.onActivityResult(requestCode, resultCode, data);
    }
}
