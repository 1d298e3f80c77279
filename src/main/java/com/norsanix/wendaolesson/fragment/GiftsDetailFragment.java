/*
 * Shows the details of one points-mall gift and lets the user exchange points for it. newInstance
 * stores the course id, the gift id and a state code, and onCreate reads them. onViewCreated sets
 * up the exchange button from the state, then calls init, which loads the gift detail off the main
 * thread and passes it to initData to fill the views. onClickExchange sends a logged-out user to
 * LoginActivity for a result; otherwise it runs the exchange request and shows progress and
 * outcome dialogs through the host, which is cast to GiftsDetailActivity.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.GiftsDetailActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.GiftDetail;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GiftsDetailFragment extends AbsBaseFragment {

    /**
     * This is the request code used for the login screen; onActivityResult checks only the result
     * code, not this value.
     */
    private static final int LOGIN = 0x01;

    private Button mBtnExchange;
    /**
     * Only exchange requests use this executor, so repeated exchanges from one fragment run one at
     * a time; the detail load in init creates its own executor.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private ImageView mImgGiftsPic;//Gift picture
    private TextView mTvGiftsTitle;//Gift title
    private TextView mTvGiftsPrice;//Original price
    private TextView mTvGiftsRequirePoint;//Need points
    private TextView mTvGiftsCode;//Gift code
    private TextView mTvGiftsOverage;//Remaining quantity
    private WebView mWebViewGiftsDescription;//Gift introduction
    private Activity mActivity;

    /**
     * course id
     */
    private String mCourseId;

    /**
     * Points id
     */
    private String mPointId;

    /**
     * 0：Exchange now
     * 1：Exchanged
     * 2：All exchange
     * 3：Exchange time
     * 4：Invalid
     */
    private int mGiftState;

    //Gifts object
    private GiftDetail mGiftDetail;

    /**
     * The initial value is never shown; initData replaces it with the gift description before the
     * web view's only load call.
     */
    private String mHtml = "<html>\t\t\n\t<body>\n\t\t<p>Link to <a href=\"http://www.baidu.com/\" target=\"_blank\">Baidu</a></p>\n\t\t<p>Link to <a href=\"http://www.google.com/\" target=\"_blank\">google</a></p>\n\t\t<p>Link to <a href=\"http://www.sina.com.cn/\" target=\"_blank\">Sina</a></p>\n\t\t<p>Study <a href=\"http://www.dreamdu.com/xhtml/tag_a/\">HTML Link</a></p>\n\t</body>\n</html>";

    public GiftsDetailFragment() {
    }

    /**
     * onViewCreated sets this to true for state 3, and initData then writes a countdown into the
     * button instead of a fixed label.
     */
    private boolean mShowExchangeCountdown = false;

    /**
     * The state uses the codes listed on mGiftState; any value outside 0 to 4 leaves the button as
     * the layout defines it, with no click handler.
     */
    public static GiftsDetailFragment newInstance(String courseId, String id, int state) {
        Bundle bundle = new Bundle();
        bundle.putString("course_id", courseId);
        bundle.putString("points_mall_gift_id", id);
        bundle.putInt("points_mall_gift_state", state);
        GiftsDetailFragment fragment = new GiftsDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCourseId = bundle.getString("course_id");
            mPointId = bundle.getString("points_mall_gift_id");
            mGiftState = bundle.getInt("points_mall_gift_state");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gifts_detail, container, false);
        mBtnExchange = (Button) view.findViewById(R.id.btn_exchange_gift);
        mImgGiftsPic = (ImageView) view.findViewById(R.id.img_gifts_pic);
        mTvGiftsTitle = (TextView) view.findViewById(R.id.tv_gifts_title);
        mTvGiftsPrice = (TextView) view.findViewById(R.id.id_gifts_price);
        mTvGiftsRequirePoint = (TextView) view.findViewById(R.id.id_gifts_require_point);
        mTvGiftsCode = (TextView) view.findViewById(R.id.id_gifts_code);
        mTvGiftsOverage = (TextView) view.findViewById(R.id.id_gifts_overage);
        mWebViewGiftsDescription = (WebView) view.findViewById(R.id.webview_gift_introduction);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // After an OK result, the resume logic is run again by calling onResume directly;
            // requestCode is not compared with LOGIN.
            onResume();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sizes the picture from its width in a 3 to 2 proportion.
        Utils.setViewAspectRatioByWidth(view.findViewById(R.id.img_gifts_pic), 3, 2);
        // Only state 0 attaches a click handler. States 1, 2 and 4 set a fixed grey label and turn
        // clicks off, while state 3 leaves the text for initData to fill with the countdown.
        switch (mGiftState) {
            case 0:
                mBtnExchange.setText(getString(R.string.str_exchange_now));
                mBtnExchange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickExchange();
                    }
                });
                break;
            case 1:
                mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full_nocorner);
                mBtnExchange.setText(R.string.str_exchanged);
                mBtnExchange.setClickable(false);
                mShowExchangeCountdown = false;
                break;
            case 2:
                mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full_nocorner);
                mBtnExchange.setText(R.string.str_all_exchanged);
                mBtnExchange.setClickable(false);
                mShowExchangeCountdown = false;
                break;
            case 3:
                mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full_nocorner);
                mBtnExchange.setClickable(false);
                mShowExchangeCountdown = true;
                break;
            case 4:
                mBtnExchange.setText(R.string.str_is_expired_yes);
                mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full_nocorner);
                mBtnExchange.setClickable(false);
                mShowExchangeCountdown = false;
                break;
            default:
                break;
        }
        // Runs after the switch, so mShowExchangeCountdown is already set when the loaded detail
        // reaches initData.
        init();
    }

    /**
     * A null result, such as a failed load, leaves every view as the layout set it.
     */
    private void initData(GiftDetail result) {
        if (result != null) {
            //Gift picture
            Glide.with(mActivity.getApplicationContext()).load(ServerInfo.sPointsPictureBase + result.getPictureId()).
                    placeholder(R.drawable.course_default).
                    crossFade().
                    skipMemoryCache(true).
                    into(mImgGiftsPic);
            //Gift title
            mTvGiftsTitle.setText(result.getGiftTitle());
            //Original price
            String s = result.getGiftPrice() > 0 ? String.format("%.2f", result.getGiftPrice() / 100.0) : getString(R.string.str_free);
            mTvGiftsPrice.setText(String.format(getString(R.string.str_original_price_colon), s));

            //Require points
            mTvGiftsRequirePoint.setText(String.format(getString(R.string.str_require_point_colon), result.getRequirePoints()));
            //Gift code
            mTvGiftsCode.setText(String.format(getString(R.string.str_gift_code_colon), result.getGiftCode()));
            //Overage
            mTvGiftsOverage.setText(String.format(getString(R.string.str_overage_count), result.getOverage()));
            //Gift description
            mHtml = result.getGiftDescription();
            // The description is loaded as UTF-8 HTML text with no base URL, so relative links in
            // it have nothing to resolve against.
            mWebViewGiftsDescription.loadDataWithBaseURL(null, mHtml, "text/html", "utf-8", null);

            // The four time-difference parts fill the resource's placeholders in order (day, hour,
            // minutes, seconds). The text is set once and is not refreshed afterwards.
            if (mShowExchangeCountdown) {
                mBtnExchange.setText(String.format(getString(R.string.str_exchange_time_later),
                        result.getTimeDiff().getDiffDay(),
                        result.getTimeDiff().getDiffHour(),
                        result.getTimeDiff().getDiffMins(),
                        result.getTimeDiff().getDiffSecs()));
            }

        }
    }

    private void init() {
        AsyncTask<Void, Void, GiftDetail> task = new AsyncTask<Void, Void, GiftDetail>() {

            ErrorHandler mError = new ErrorHandler();

            @Override
            protected GiftDetail doInBackground(Void params) {
                // The detail is fetched by gift id; mError is passed to the parser, but only the
                // returned object is used below.
                return Parser.parseGiftDetail(mPointId, mError);
            }

            @Override
            protected void onPostExecute(GiftDetail results) {
                super.onPostExecute(results);
                // The fragment may have been detached while the request ran; stopping here avoids
                // getString and view updates that need an attached fragment.
                if (!isAdded()) {
                    return;
                }
                mGiftDetail = results;
                initData(mGiftDetail);
            }
        };
        // Each call to init creates a new single-thread executor for its one load.
        task.execute(Executors.newSingleThreadExecutor(), null);
    }

    private void onClickExchange() {
        // Login is checked at click time, so a user who logs in through the launched screen can
        // tap again and go through the exchange branch.
        if (!Global.getInstance().isLogin()) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            startActivityForResult(intent, LOGIN);
        } else {
            ((GiftsDetailActivity)mActivity).showProgressDialog(getString(R.string.str_gift_exchanging));

            AsyncTask<Void, Void, PointsMallGiftFragment.Result> exchangeTask = new AsyncTask<Void, Void, PointsMallGiftFragment.Result>() {
                ErrorHandler mError;

                @Override
                protected PointsMallGiftFragment.Result doInBackground(Void params) {
                    return Parser.parseExchangeGifts(mError, String.valueOf(mPointId));
                }

                @Override
                protected void onPostExecute(PointsMallGiftFragment.Result results) {
                    super.onPostExecute(results);
                    if (!isAdded()) {
                        return;
                    }
                    // -1 stands for "no result" and falls to the default branch, which shows the
                    // generic failure string.
                    int resultCode = -1;
                    if (results != null) {
                        resultCode = results.getCode();
                    }
                    switch (resultCode) {
                        // Code 0 shows the success dialog with the points spent, the current
                        // balance and the goods id, then greys out and locks the button as already
                        // exchanged.
                        case 0:
                            //Successful points exchange
                            ((GiftsDetailActivity)mActivity).showResultDialog(
                                    true,
                                    results.getGoodsInfo().getCostPoints(),
                                    results.getGoodsInfo().getCurrentPoints(),
                                    MyVouchersDialogFragment.DIALOG_FROM_GIFT,
                                    results.getGoodsInfo().getGoodsId(),
                                    getString(R.string.str_continue_exchange),
                                    getString(R.string.str_use_now)
                            );
                            mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full_nocorner);
                            mBtnExchange.setText(getString(R.string.str_exchanged));
                            mBtnExchange.setClickable(false);
                            break;
                        // Code 502 shows the failure dialog with the same points data; the button
                        // is left active.
                        case 502:
                            ((GiftsDetailActivity)mActivity).showResultDialog(
                                    false,
                                    results.getGoodsInfo().getCostPoints(),
                                    results.getGoodsInfo().getCurrentPoints(),
                                    MyVouchersDialogFragment.DIALOG_FROM_GIFT,
                                    results.getGoodsInfo().getGoodsId(),
                                    getString(R.string.str_cancel),
                                    getString(R.string.str_confirm)
                            );
                            break;
                        // Any other code shows the server message, or the generic failure string
                        // when there is no result.
                        default:
                            //Exchange failure or exception
                            Utils.toast(mActivity, results != null ? results.getMessage() : CourseApplication.getContext().getString(R.string.str_get_fail));
                            break;
                    }

                    ((GiftsDetailActivity)mActivity).dismissProgressDialog();

                    // The host's result is set to OK whatever the outcome, so the screen that
                    // opened it sees RESULT_OK after any exchange attempt.
                    mActivity.setResult(Activity.RESULT_OK);
                }
            };
            exchangeTask.execute(mExecutor, null);
        }
    }

}
