/*
 * Opens a promotion screen in one of two modes chosen by the caller through start(). onCreate
 * first loads server info in the background. If that succeeds, mode PROMOTIONS_SHARE_OUT shows a
 * QR code and share buttons for a fixed page, and PROMOTIONS_SHARE_IN runs doPay. doPay sends a
 * logged-out user to LoginActivity and resumes through onActivityResult, then fetches the course
 * detail with the user's token and opens OrderSubmitActivity. Both background tasks are handed the
 * same static single-thread executor.
 */
package com.norsanix.wendaolesson.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.CourseDetail;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PromotionsActivity extends AbsToolbarActivity {
	/**
	 * Last course detail fetched by doPay; it is set only when that load succeeds.
	 */
	private CourseDetail mDetail;
	/**
	 * Request code for the login screen; onActivityResult matches it to resume doPay.
	 */
	private static final int CODE_LOGIN = 0x0003;
	public static final int PROMOTIONS_SHARE_IN = 0x0002;
	/**
	 * Mode read from the promotions_state extra: 1 shows the share views and 2 runs doPay. Any
	 * other value, including the 0 used when the extra is missing, leaves the screen as laid out.
	 */
	private int mPromotionsState;

	private static final int PROMOTIONS_SHARE_OUT = 0x0001;
	/**
	 * Fixed address that is drawn as the QR code, shown as text and used as the share target; it
	 * does not depend on mCourseId.
	 */
	private final String mCourseUrl = "http://android.myapp.com/myapp/detail.htm?apkName=com.norsanix.wendaolesson";
	private String mCourseId;
	/**
	 * Starts this screen for courseId with share as its mode, which is read back as
	 * PROMOTIONS_SHARE_OUT or PROMOTIONS_SHARE_IN.
	 */
	public static void start(Context context, String courseId, int share) {
		Intent intent = new Intent();
		intent.putExtra("course_id", courseId);
		intent.putExtra("promotions_state", share);
		intent.setClass(context, PromotionsActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotions);
		setTitleBarView(R.layout.action_bar_title);
		Intent intent = getIntent();
		if (intent != null) {
			mCourseId = intent.getStringExtra("course_id");
			mPromotionsState = intent.getIntExtra("promotions_state",0);
		}
		// The server info load runs off the main thread, and its ErrorHandler decides in
		// onPostExecute whether any mode branch runs.
		mInitTask = new AsyncTask<Void, Void, ErrorHandler>() {

			@Override
			protected ErrorHandler doInBackground(Void params) {
				ErrorHandler error = new ErrorHandler();
				Parser.parseServerInfo(error);
				return error;
			}

			@Override
			protected void onPostExecute(ErrorHandler results) {
				super.onPostExecute(results);
				// A failed load asks the user to retry, as the detail load below does; a task runs
				// only once.
				if (results.success()) {
					switch(mPromotionsState){
						case PROMOTIONS_SHARE_OUT:
							initViews();
							break;
						case PROMOTIONS_SHARE_IN:
							doPay();
							break;
						default:
							break;
					}
				} else {
					Utils.toast(getActivity(), CourseApplication.getContext().getString(
							R.string.str_please_retry));
				}
			}
		};
		// Must come after the assignment above, since onInit executes mInitTask.
		onInit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result from the login screen re-enters doPay only once the user is logged in.
		if (requestCode == CODE_LOGIN && Global.getInstance().isLogin()) {
			doPay();
		}
	}

	private void initViews() {
		final ImageView imgCourseQR = (ImageView) findViewById(R.id.img_promotion_qr);
		// Encodes mCourseUrl as a 250 by 250 bitmap for the QR image view.
		imgCourseQR.setImageBitmap(Utils.createQRBitmap(mCourseUrl, 250, 250));
		TextView textUrl = (TextView) findViewById(R.id.tv_promotion_url);
		textUrl.setText(mCourseUrl);
		LinearLayout imgShareQQ = (LinearLayout) findViewById(R.id.img_promotion_qq);
		LinearLayout imgShareQzone = (LinearLayout) findViewById(R.id.img_promotion_qqzone);
		LinearLayout imgShareWeixin = (LinearLayout) findViewById(R.id.img_promotion_weixin);
		// All three share buttons use one listener, which tells them apart by view id.
		imgShareWeixin.setOnClickListener(mShareListener);
		imgShareQQ.setOnClickListener(mShareListener);
		imgShareQzone.setOnClickListener(mShareListener);
	}

	private void onInit() {
		// Hands the task the shared executor with no parameter.
		mInitTask.execute(sExecutor, null);
	}

	private void doPay() {
		// Without a login the payment load is deferred: LoginActivity returns through
		// onActivityResult, which calls doPay again only if the user is now logged in.
		if (!Global.getInstance().isLogin()) {
			startActivityForResult(new Intent(getActivity(), LoginActivity.class),
					CODE_LOGIN);
		} else {
			// A load still running from an earlier call is cancelled, so a repeat call starts one
			// fresh load rather than two side by side.
			if (mLoaderTask != null && mLoaderTask.isRunning()) {
				mLoaderTask.cancel(true);
			}
			mLoaderTask = new AsyncTask<Void, Void, ErrorHandler>() {
				// Carries the parsed detail from the background step to onPostExecute.
				private CourseDetail mCourseDetail = null;

				@Override
				protected ErrorHandler doInBackground(Void params) {

					ErrorHandler error = new ErrorHandler();
					mCourseDetail = Parser.parseCourseDetail(mCourseId,
							Global.getInstance().getToken(), error);

					return error;
				}

				@Override
				protected void onPostExecute(ErrorHandler error) {
					super.onPostExecute(error);

					if (error.success()) {
						// The detail is stored and forwarded only on success; on failure mDetail
						// keeps its previous value.
						mDetail = mCourseDetail;
						Intent intent = new Intent(PromotionsActivity.this,
								OrderSubmitActivity.class);
						intent.putExtra("course_detail", mDetail);
						intent.putExtra("promotion_id", mDetail);
						startActivity(intent);
					} else {
						Utils.toast(getActivity(), CourseApplication
								.getContext().getString(
										R.string.str_please_retry));
					}
				}
			};
			mLoaderTask.execute(sExecutor, null);
		}
	}
	/**
	 * Static, so every instance of this screen shares one worker thread, and work submitted to it
	 * runs one item at a time in submit order.
	 */
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
	private AsyncTask<Void, Void, ErrorHandler> mInitTask = null;
	private AsyncTask<Void, Void, ErrorHandler> mLoaderTask = null;
	/**
	 * Picks the platform from the clicked view's id and shares mCourseUrl with the app name as the
	 * title; the method is synchronized on this listener.
	 */
	private final OnSingleClickListener mShareListener = new OnSingleClickListener() {

		@Override
		public synchronized void onSingleClick(View v) {
			SHARE_MEDIA share_media = null;
			switch (v.getId()) {
			case R.id.img_promotion_qq:
				share_media = SHARE_MEDIA.QQ;
				break;
			case R.id.img_promotion_qqzone:
				share_media = SHARE_MEDIA.QZONE;
				break;
			case R.id.img_promotion_weixin:
				share_media = SHARE_MEDIA.WEIXIN;
				break;
			default:
				break;
			}
			new ShareAction(PromotionsActivity.this).setPlatform(share_media).withTargetUrl(mCourseUrl).withTitle(getString(R.string.app_name)).share();
		}
	};
}
