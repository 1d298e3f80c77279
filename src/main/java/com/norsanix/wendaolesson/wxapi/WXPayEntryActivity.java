/*
 * Shows an order-payment screen that charges a course or VIP order through Alipay, WeChat Pay or
 * the account balance, then reports the outcome to the app server. The submit button dispatches on
 * the radio-group choice. The Alipay and WeChat paths record ways2Pay so that onResume, the Alipay
 * callback or onResp can later call informAlipay or informWechatPay to notify the server. WeChat
 * results arrive as intents that onCreate and onNewIntent pass to the IWXAPI, which calls back
 * onResp. mTypeName picks between curriculum and VIP server endpoints, and each success toasts,
 * sets RESULT_OK and finishes.
 */
package com.norsanix.wendaolesson.wxapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.AbsDialogActivity;
import com.norsanix.wendaolesson.activities.PromotionsActivity;
import com.norsanix.wendaolesson.alipay.Alipay;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.model.Balance;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.PaymentInfo;
import com.norsanix.wendaolesson.model.WechatPayPre;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WXPayEntryActivity extends AbsDialogActivity implements IWXAPIEventHandler {
    // 商品为课程
    public static final String ORDER_TYPE_CURRICULUM = "curriculum";
    // 商品为VIP
    public static final String ORDER_TYPE_VIP = "vip";
    /**
     * Order-source code sent with the curriculum WeChat notification in informWechatPay.
     */
    public static final int ORDER_FROM_WEIKE = 1;
    public static final int ORDER_FROM_WECHAT = 2;
    /**
     * Values stored in ways2Pay to mark which external payment is pending; 0 means none, and
     * onResume notifies nothing in that case.
     */
    private final static int BY_ALIPAY = 1;
    private final static int BY_WECHAT = 2;
    private final static int USER_NORMAL = 0;//非vip，课程购买
    private final static int USER_VIP_SILVER = 1;//白银vip
    private final static int USER_VIP_GOLDEN = 2;//黄金vip
    /**
     * Static, so one value is shared by every instance; success branches launch PromotionsActivity
     * only when it holds one of the two VIP values.
     */
    private static int userState = USER_NORMAL;
    private IWXAPI api;
    private PaymentInfo mPaymentInfo;
    /**
     * 0 selects Alipay and 1 selects WeChat; the radio listener writes it and the submit button
     * dispatches on it.
     */
    private int mPaymentMethod = 0;
    private TextView mTextPrice;
    private RadioGroup mGroupPayment;
    /**
     * One ProgressFragment is reused for both the balance query and the payment step, with its
     * message changed before each show.
     */
    private ProgressFragment mProgress = new ProgressFragment();
    private String mName = "";
    private String mDescription = "";
    /**
     * Serialises the WeChat tasks, so the prepay request and the later notification run one at a
     * time in submission order; the Alipay and balance paths create a new executor per call
     * instead.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // 支付方式： BY_ALIPAY = 支付宝, BY_WECHAT = 微信
    private int ways2Pay = 0;
    /**
     * 0 paid, 1 failed, 2 cancelled (the default), set by the Alipay callback and sent to
     * notifyPaymentServer; onResume notifies only when it is 0.
     */
    private int alipayResult = 2;
    /**
     * Guards informWechatPay, which runs only while this is 0 or less, so onResume and onResp both
     * firing after one payment send a single notification.
     */
    private int wechatSubmitTimes = 0;

    // 支付类型：curriculum,vip
    private String mTypeName = ORDER_TYPE_CURRICULUM;

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_payment);
        if (!Utils.isTablet(this)) {
            setTitleBarView(R.layout.action_bar_title);
        }

        // Intent extras load first; vip_type_name replaces the curriculum default only when
        // present.
        mPaymentInfo = getIntent().getParcelableExtra("payment_info");
        mName = getIntent().getStringExtra("name");
        if (getIntent().getStringExtra("vip_type_name") != null) {
            mTypeName = getIntent().getStringExtra("vip_type_name");
        }

        // After recreation the saved values replace the intent values, so the same order is shown
        // again.
        if (savedInstanceState != null) {
            mPaymentInfo = savedInstanceState.getParcelable("payment_info");
            mName = savedInstanceState.getString("name");
            mTypeName = savedInstanceState.getString("vip_type_name");
        }

        // Without payment info the screen toasts and returns before views, listeners and the
        // WeChat API are set up.
        if (mPaymentInfo == null) {
            Utils.toast(this, getString(R.string.str_order_information_error));
            return;
        }

        TextView name = (TextView) findViewById(R.id.text_order_name);
        name.setText(mName);
        // Sent to Alipay as the order description; for VIP orders the type name is appended to the
        // fixed text.
        mDescription = getString(R.string.str_client_buy_course);

        // 传入为VIP商品
        if (ORDER_TYPE_VIP.equalsIgnoreCase(mTypeName)) {
            mDescription += mTypeName;
        }

        findViews();
        // mTotalPrice is in hundredths, so 1990 displays as "￥19.90元".
        mTextPrice.setText(String.format("￥%.2f元", mPaymentInfo.mTotalPrice / 100.f));
        // Any unexpected id falls back to 0, which means Alipay.
        mGroupPayment.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.cktext_alipay:
                    mPaymentMethod = 0;
                    break;
                case R.id.cktext_wechat:
                    mPaymentMethod = 1;
                    break;
                default:
                    mPaymentMethod = 0;
            }
        });
        findViewById(R.id.btn_payment_submit).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Dispatches on the method chosen in the radio group; only 0 and 1 are ever
                // assigned by the listener above.
                if (mPaymentMethod == 0) {
                    doAlipay();
                } else if (mPaymentMethod == 1) {
                    doWechatPay();
                } else {
                    doPreDepositPay();
                }
            }
        });

        // 注册微信支付并处理启动本界面的微信回调
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        // Handling the launching intent lets a WeChat result that started this activity reach
        // onResp.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the WeChat app triggers a notification even if onResp has not fired;
        // wechatSubmitTimes keeps the two from both reaching the server.
        if (ways2Pay == BY_WECHAT) {
            informWechatPay();
        }
        // Alipay is re-notified on resume only after its callback reported a paid status.
        if ((alipayResult == 0) && (ways2Pay == BY_ALIPAY)) {
            informAlipay();
        }
    }

    /**
     * Curriculum orders get an integer code (0 success, 1 failure); other types get the strings
     * "true" or "false" from notifyVipPaymentServer with "wxpay".
     */
    private void informWechatPay() {
        if (wechatSubmitTimes <= 0) {
            // Incremented before the task starts, so a second call while the first is still
            // running does nothing.
            wechatSubmitTimes++;
            if (mTypeName.equalsIgnoreCase(ORDER_TYPE_CURRICULUM)) {
                AsyncTask<Void, Void, Integer> wechatPostTask = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void p) {
                        ErrorHandler error = new ErrorHandler();
                        return Parser.notifyWechatPaymentServer(error, mPaymentInfo.mPaymentNumber, ORDER_FROM_WEIKE);
                    }

                    @Override
                    protected void onPostExecute(Integer results) {
                        super.onPostExecute(results);
                        switch (results) {
                            case 0:
                                Utils.toast(getActivity(), "成功");
                                switch (userState) {
                                    case USER_VIP_SILVER:
                                    case USER_VIP_GOLDEN:
                                        PromotionsActivity.start(getActivity(), "courseId", PromotionsActivity.PROMOTIONS_SHARE_IN);
                                        break;
                                }
                                // A success leaves the count at 2, blocking any later notification
                                // before finish takes effect.
                                wechatSubmitTimes++;
                                setResult(RESULT_OK);
                                finish();
                                break;
                            case 1:
                                Utils.toast(getActivity(), "失败");
                                // Resetting to 0 lets the next onResume or onResp send the
                                // notification again.
                                wechatSubmitTimes = 0;
                                break;
                            default:
                                wechatSubmitTimes = 0;
                                break;
                        }
                        // Clearing ways2Pay stops onResume from calling informWechatPay for this
                        // payment.
                        ways2Pay = 0;
                    }
                };
                wechatPostTask.execute(mExecutor, null);
            } else {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void p) {
                        ErrorHandler error = new ErrorHandler();
                        return Parser.notifyVipPaymentServer(error, mPaymentInfo.mPaymentNumber, "wxpay");
                    }

                    @Override
                    protected void onPostExecute(String results) {
                        super.onPostExecute(results);
                        // Results other than "true" or "false" get no toast and leave the screen
                        // open.
                        switch (results) {
                            case "true":
                                Utils.toast(getActivity(), "成功");
                                switch (userState) {
                                    case USER_VIP_SILVER:
                                    case USER_VIP_GOLDEN:
                                        PromotionsActivity.start(getActivity(), "courseId", PromotionsActivity.PROMOTIONS_SHARE_IN);
                                        break;
                                }
                                setResult(RESULT_OK);
                                finish();
                                break;
                            case "false":
                                Utils.toast(getActivity(), "失败");
                                break;
                        }
                        ways2Pay = 0;
                        // Unlike the curriculum path, the count is never reset here, so after any
                        // outcome later calls in this activity send nothing.
                        wechatSubmitTimes++;
                    }
                }.execute(mExecutor, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the three values that onCreate restores ahead of the intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("payment_info", mPaymentInfo);
        outState.putString("name", mName);
        outState.putString("vip_type_name", mTypeName);
    }

    private void findViews() {
        mTextPrice = (TextView) findViewById(R.id.tv_price);
        mGroupPayment = (RadioGroup) findViewById(R.id.group_payment);
    }

    private void doWechatPay() {
        // Pay is attempted only when the installed WeChat reports an API level at or above this
        // threshold; otherwise a toast explains that WeChat is missing or too old.
        boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
        if (!isPaySupported) {
            Utils.toast(getActivity(), "您的手机尚未安装微信或是微信版本过低");
        } else {
            // Set before the prepay request so that onResume, after the user returns from WeChat,
            // sends the server notification.
            ways2Pay = BY_WECHAT;
            AsyncTask<Void, Void, WechatPayPre> wechatTask = new AsyncTask<Void, Void, WechatPayPre>() {
                ErrorHandler error = new ErrorHandler();

                @Override
                protected WechatPayPre doInBackground(Void p) {
                    // The server returns the signed prepay fields; a null result means failure,
                    // with the reason left in error.
                    return Parser.parseWechatPayUrl(error, mPaymentInfo.mPaymentNumber, mTypeName);
                }

                @Override
                protected void onPostExecute(WechatPayPre results) {
                    super.onPostExecute(results);
                    if (results != null) {
                        // Each field is copied unchanged into the PayReq; sendReq opens WeChat,
                        // and the outcome returns through onResp or onResume.
                        PayReq req = new PayReq();
                        req.appId = results.getAppid();
                        req.partnerId = results.getPartnerid();
                        req.prepayId = results.getPrepayid();
                        req.nonceStr = results.getNoncestr();
                        req.timeStamp = results.getTimestamp();
                        req.packageValue = results.getPackageX();
                        req.sign = results.getSign();
                        api.sendReq(req);
                    } else {
                        Utils.toast(getActivity(), error.getMessage());
                    }
                }
            };
            wechatTask.execute(mExecutor, null);
        }
    }

    private void doAlipay() {
        // Marks Alipay as pending so onResume can also notify once alipayResult becomes 0.
        ways2Pay = BY_ALIPAY;
        Alipay.pay(this, mPaymentInfo.mPaymentNumber, mName, mDescription, mPaymentInfo.mTotalPrice / 100.f,
                mTypeName, status -> {
                    switch (status) {
                        case Alipay.STATUS_PAID://成功
                            // A paid status notifies the server at once instead of waiting for
                            // onResume.
                            alipayResult = 0;
                            informAlipay();
                            break;
                        case Alipay.STATUS_CANCELLED://取消
                            alipayResult = 2;
                            break;
                        case Alipay.STATUS_FAILED://失败
                            alipayResult = 1;
                            break;
                        default://失败
                            alipayResult = 1;
                            break;
                    }
                });
    }

    private void informAlipay() {
        // Curriculum orders send the token, the payment number (passed twice) and alipayResult;
        // the reply is 0 for paid, 1 for failed, and anything else means unknown.
        if (mTypeName.equalsIgnoreCase(ORDER_TYPE_CURRICULUM)) {
            AsyncTask<Void, Void, Integer> alipayPostTask = new AsyncTask<Void, Void, Integer>() {
                ErrorHandler error = new ErrorHandler();

                @Override
                protected Integer doInBackground(Void p) {
                    return Parser.notifyPaymentServer(Global.getInstance().getToken(), mPaymentInfo.mPaymentNumber,
                            mPaymentInfo.mPaymentNumber, alipayResult, error);
                }

                @Override
                protected void onPostExecute(Integer results) {
                    super.onPostExecute(results);
                    int status = results;
                    // A request or parse error clears the pending marker silently and keeps the
                    // screen open.
                    if (!error.success()) {
                        ways2Pay = 0;
                        return;
                    }
                    switch (status) {
                        case 0:
                            Utils.toast(getActivity(), "支付成功！");
                            switch (userState) {
                                case USER_VIP_SILVER:
                                case USER_VIP_GOLDEN:
                                    PromotionsActivity.start(getActivity(), "courseId", PromotionsActivity.PROMOTIONS_SHARE_IN);
                                    break;
                            }
                            setResult(RESULT_OK);
                            finish();

                            break;
                        case 1:
                            Utils.toast(getActivity(), "支付失败！");
                            break;
                        // An unknown status is still treated as done: the user is told to check
                        // later and RESULT_OK is returned.
                        default:
                            Utils.toast(getActivity(), "支付状态未知，可能正在确认中，请稍后查看！");
                            setResult(RESULT_OK);
                            finish();
                            break;
                    }
                    ways2Pay = 0;
                }

            };
            // Each call builds its own single-thread executor rather than using mExecutor.
            alipayPostTask.execute(Executors.newSingleThreadExecutor(), null);
        } else {
            new AsyncTask<Void, Void, String>() {
                ErrorHandler error = new ErrorHandler();

                @Override
                protected String doInBackground(Void p) {
                    return Parser.notifyVipPaymentServer(error, mPaymentInfo.mPaymentNumber, "aplipay");
                }

                @Override
                protected void onPostExecute(String results) {
                    super.onPostExecute(results);
                    if (!error.success()) {
                        ways2Pay = 0;
                        return;
                    }
                    // "true".equalsIgnoreCase(null) is false, so a null reply takes the
                    // unknown-status branch and finishes with RESULT_OK.
                    if (!"true".equalsIgnoreCase(results)) {
                        if ("false".equalsIgnoreCase(results)) {
                            Utils.toast(getActivity(), "支付失败！");
                        } else {
                            Utils.toast(getActivity(), "支付状态未知，可能正在确认中，请稍后查看！");
                            setResult(RESULT_OK);
                            finish();
                        }
                        ways2Pay = 0;
                    } else {
                        Utils.toast(getActivity(), "支付成功！");
                        switch (userState) {
                            case USER_VIP_SILVER:
                            case USER_VIP_GOLDEN:
                                PromotionsActivity.start(getActivity(), "courseId", PromotionsActivity.PROMOTIONS_SHARE_IN);
                                break;
                        }
                        setResult(RESULT_OK);
                        finish();
                        ways2Pay = 0;
                    }
                }

            }.execute(Executors.newSingleThreadExecutor(), null);
        }
    }

    /**
     * Runs in two steps: it queries the balance, then calls predepositPay with an empty third
     * argument, showing the shared progress dialog during each step.
     */
    private void doPreDepositPay() {
        mProgress.setMessage("正在查询余额...");
        mProgress.show(getSupportFragmentManager(), "progress");
        //检查个人账户是否有足额的余额
        new AsyncTask<Void, Void, Balance>() {
            ErrorHandler errorHandler = new ErrorHandler();

            @Override
            protected Balance doInBackground(Void p) {
                return Parser.parseBalance(Global.getInstance().getToken(), errorHandler);
            }

            @Override
            protected void onPostExecute(Balance results) {
                super.onPostExecute(results);
                mProgress.dismissAllowingStateLoss();
                // A negative balance is treated as a failed query and shows the error handler's
                // message.
                if (results.getBalance() >= 0) {
                    // Balance and price are compared in the same units; a balance of 1500 against
                    // a price of 1990 is rejected, and a zero balance is rejected even when the
                    // price is 0.
                    if (results.getBalance() < mPaymentInfo.mTotalPrice || results.getBalance() == 0) {//钱数不够
                        Utils.toast(getActivity(), "账户余额不足！可用余额为" + results.getBalance() + "!");
                        return;
                    }
                    mProgress.setMessage("正在支付...");
                    mProgress.show(getSupportFragmentManager(), "progress");
                    new AsyncTask<Void, Void, ErrorHandler>() {
                        @Override
                        protected ErrorHandler doInBackground(Void p) {
                            // This handler shadows the outer one and is returned as the task
                            // result, so onPostExecute checks the payment's own outcome.
                            ErrorHandler errorHandler = new ErrorHandler();
                            Parser.predepositPay(Global.getInstance().getToken(), mPaymentInfo.mPaymentNumber, "",
                                    errorHandler);
                            return errorHandler;
                        }

                        @Override
                        protected void onPostExecute(ErrorHandler results) {
                            super.onPostExecute(results);
                            // The dialog is dismissed allowing state loss, so this does not fail
                            // if the activity has already saved its state.
                            mProgress.dismissAllowingStateLoss();
                            if (results.success()) {
                                Utils.toast(getActivity(), "支付成功！");
                                switch (userState) {
                                    case USER_VIP_SILVER:
                                    case USER_VIP_GOLDEN:
                                        PromotionsActivity.start(getActivity(), "courseId", PromotionsActivity.PROMOTIONS_SHARE_IN);
                                        break;
                                }
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Utils.toast(getActivity(), "支付出错！" + results.getMessage());
                            }
                        }
                    }.execute(Executors.newSingleThreadExecutor(), null);
                } else {
                    // The message comes from the outer handler filled during the balance query.
                    Utils.toast(getActivity(), "获取余额出错！" + errorHandler.getMessage());
                }
            }
        }.execute(Executors.newSingleThreadExecutor(), null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the latest WeChat callback intent for this reused
        // instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.d("WECHAT", "返回码：" + baseResp.errCode + " ，信息：" + baseResp.errStr);
        // Other response types, and error codes other than 0 and -1, get no toast here; ways2Pay
        // stays BY_WECHAT, so onResume may still notify the server.
        if (baseResp.getType() == 5) {//微信支付结果
            switch (baseResp.errCode) {
                //支付成功
                case 0:
                    Utils.toast(this, "支付成功");
                    // This may run before or after the notification from onResume;
                    // wechatSubmitTimes lets only the first one reach the server.
                    informWechatPay();
                    break;
                //支付失败
                case -1:
                    Utils.toast(this, "支付失败");
                    break;
            }
        }
    }
}
