/*
 * Routes incoming links by reading the link's query values. It opens CourseDetailActivity when
 * parameter p is share, and otherwise opens PromotionsActivity in PROMOTIONS_SHARE_IN mode. It
 * then finishes itself.
 */
package com.norsanix.wendaolesson.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Logger;

public class SchemeCenterActivity extends AbsBaseActivity {

	/**
	 * Each value stays empty when the intent carries no data; a query parameter missing from the
	 * link sets its field to null instead.
	 */
	private String mCourseId = "";
	private String mDataString = "";
	private String mScheme = "";
	private String mHost = "";
	private String mQuery = "";
	private String mType = "";
	private String mPSource="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.i("zxxtag", "SchemeCenterActivity OnCreate");
		setContentView(R.layout.activity_scheme_center);

		if(getIntent().getData()!=null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				mDataString = getIntent().getDataString();
				mScheme = uri.getScheme();
				mHost = uri.getHost();
				mQuery = uri.getQuery();
				mType = uri.getQueryParameter("type");
				mCourseId = uri.getQueryParameter("id");
				mPSource  = uri.getQueryParameter("p");
			}
		}
		Logger.i("zxxtag", "dataString = " + mDataString + " | scheme = "
				+ mScheme + " | host = " + mHost + " | query = " + mQuery
				+ " | type = " + mType + " | courseId = " + mCourseId+" |pSource="+mPSource);
		// Comparing from the literal side tolerates a null mPSource. Any other value, null
		// included, goes to the promotion order flow, which begins with a login check.
		if ("share".equals(mPSource)) {
			Intent intent = new Intent();
			intent.putExtra("course_id", mCourseId);
			intent.setClass(SchemeCenterActivity.this, CourseDetailActivity.class);
			startActivity(intent);
		}else{
			PromotionsActivity.start(getActivity(), mCourseId, PromotionsActivity.PROMOTIONS_SHARE_IN);
		}
		getActivity().finish();
	}
}
