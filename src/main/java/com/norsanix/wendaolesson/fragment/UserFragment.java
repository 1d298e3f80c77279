/*
 * Shows the signed-in user's profile page: a header that switches between logged-in and logged-out
 * layouts, a VIP row and a list of menu rows that each open a screen. onAttach stores the host
 * activity, onCreateView inflates the layout, and onViewCreated builds the rows through
 * initMenuItem, fills mMenuList and renders once through updateLoginState. Every onResume
 * re-renders from the login state held by Global, then fetches update info on a single background
 * thread and uses matchMenuItem to mark rows with notification dots. Login prompts are started for
 * a result, and a RESULT_OK coming back re-renders the page.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CachedWeikeActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MessageActivity;
import com.norsanix.wendaolesson.activities.MyAchievementActivity;
import com.norsanix.wendaolesson.activities.MyCollectionActivity;
import com.norsanix.wendaolesson.activities.MyCourseActivity;
import com.norsanix.wendaolesson.activities.MyPointsActivity;
import com.norsanix.wendaolesson.activities.MyVouchersActivity;
import com.norsanix.wendaolesson.activities.OrderManageActivity;
import com.norsanix.wendaolesson.activities.PlaylistActivity;
import com.norsanix.wendaolesson.activities.SettingsActivity;
import com.norsanix.wendaolesson.activities.WrongCourseActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.UserMenuItem;
import com.norsanix.wendaolesson.vip.BuyVipActivity;
import com.norsanix.wendaolesson.vip.VipActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows are wrapped in UserMenuItem objects that are created once per view. Tapping a row marks it
 * as the only checked row before its screen opens.
 */
public class UserFragment extends AbsBaseFragment {

	/**
	 * Set in onAttach and used as the Context for every Intent and for inflation, so the fragment
	 * must be attached before onCreateView runs.
	 */
	private Activity mActivity;

	private ImageView mUserImage = null;
	/**
	 * Keeps the rounded avatar bitmap made by the last updateLoginState call so that onDestroy can
	 * recycle it.
	 */
	private Bitmap mUserBitmap = null;
	private ImageView mLoginImage = null;

	private UserMenuItem mOrderItem = null;
	private UserMenuItem mPlaylistItem = null;
	private UserMenuItem mMyCourseItem = null;
	private UserMenuItem mMyCollectionItem = null;
	private UserMenuItem mWrongTopicItem = null;
	private UserMenuItem mMyCachedItem = null;
	private UserMenuItem mAchievementItem = null;// 我的成就
	private UserMenuItem mIntegralItem = null;// 我的积分
	private UserMenuItem mVouchersItem = null;// 我的优惠券

	/**
	 * Holds the rows that clearSelection unchecks. It is filled in onViewCreated after
	 * initMenuItem has created the rows, so every entry is non-null.
	 */
	private List<UserMenuItem> mMenuList = new ArrayList<>();
	private TextView mTvVipDate;

	private View mHeaderLogout = null;
	private View mHeaderLogin = null;
	private ImageView mImgRedPoint;//红点

	/**
	 * The current update-info fetch. onResume starts a new one only when this is null or FINISHED,
	 * so resuming several times in quick succession does not pile up requests.
	 */
	private AsyncTask<Void, Void, List<UserUpdateInfo>> mTask = null;
	/**
	 * Runs the fetches one at a time on one worker thread. It is shut down in onDestroy.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public UserFragment() {

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast assumes the host is an Activity; any other Context makes it throw a
		// ClassCastException.
		mActivity = (Activity) context;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the fixed value 1 under "position_state". Nothing in this class reads it back.
		outState.putInt("position_state", 1);
		Logger.d("TAG", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with the attached activity's inflater instead of the one passed in.
		// attachToRoot is false because the fragment manager adds the returned view itself.
		return LayoutInflater.from(mActivity).inflate(R.layout.fragment_user_new, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.d("TAG", "onActivityCreated");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("TAG", "onActivityResult");
		// Every login launch here uses request code 0, but any RESULT_OK reaching this fragment,
		// whatever its code, re-renders the header and rows.
		if (resultCode == Activity.RESULT_OK) {
			updateLoginState(true);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.d("TAG", "onViewCreated");
		View header = view.findViewById(R.id.layout_user_header);
		Utils.setViewAspectRatioByWidth(header, 2f, 1f);

		mHeaderLogout = header.findViewById(R.id.layout_header_logout);
		mHeaderLogin = header.findViewById(R.id.layout_header_login);
		// The red dot sits inside the logged-in header. matchMenuItem shows or hides it from the
		// server data, and the message button hides it.
		mImgRedPoint = (ImageView) mHeaderLogin.findViewById(R.id.img_notification);

		final LinearLayout layoutLogin = (LinearLayout) view.findViewById(R.id.id_layout_login);
		// Both this area and tv_login start LoginActivity for a result, so a successful login
		// comes back through onActivityResult.
		layoutLogin.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
		});
		View tv_login = view.findViewById(R.id.tv_login);
		tv_login.setOnClickListener(v -> startActivityForResult(new Intent(mActivity, LoginActivity.class), 0));
		mUserImage = (ImageView) view.findViewById(R.id.img_user);
		mLoginImage = (ImageView) view.findViewById(R.id.img_user_login);

		// Must run before the list below is filled, because it is the step that creates the
		// UserMenuItem objects added there.
		initMenuItem(view);

		// Cleared first so that a re-created view does not leave stale or duplicate rows in the
		// list.
		mMenuList.clear();
		mMenuList.add(mPlaylistItem);
		mMenuList.add(mMyCourseItem);
		mMenuList.add(mMyCollectionItem);
		mMenuList.add(mWrongTopicItem);
		mMenuList.add(mMyCachedItem);
		mMenuList.add(mOrderItem);
		mMenuList.add(mAchievementItem);
		mMenuList.add(mIntegralItem);
		mMenuList.add(mVouchersItem);
		updateLoginState(false);
	}

	/**
	 * Gives six rows the same pattern: uncheck all rows, check this one, then open its screen if
	 * logged in, or otherwise start LoginActivity for result code 0. It is called at the end of
	 * initMenuItem, once every row exists.
	 */
	private void setMenuClickListener() {
		mOrderItem.setOnClickListener(v -> {
			clearSelection();
			mOrderItem.getContentView().setChecked(true);
			if (isLogin()) {
				startActivity(new Intent(mActivity, OrderManageActivity.class));
			} else {
				startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
		});
		mAchievementItem.setOnClickListener(v -> {
			clearSelection();
			mAchievementItem.getContentView().setChecked(true);
			if (isLogin()) {
				startActivity(new Intent(mActivity, MyAchievementActivity.class));
			} else {
				startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
		});

		mIntegralItem.setOnClickListener(v -> {
			clearSelection();
			mIntegralItem.getContentView().setChecked(true);
			if (isLogin()) {
				startActivity(new Intent(mActivity, MyPointsActivity.class));
			} else {
				startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
		});

		mVouchersItem.setOnClickListener(v -> {
			clearSelection();
			mVouchersItem.getContentView().setChecked(true);
			if (isLogin()) {
				startActivity(new Intent(mActivity, MyVouchersActivity.class));
			} else {
				startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
		});

		mPlaylistItem.setOnClickListener(v -> {
			clearSelection();
			mPlaylistItem.getContentView().setChecked(true);
			if (isLogin()) {
				startActivity(new Intent(mActivity, PlaylistActivity.class));
			} else {
				startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
		});

		mMyCourseItem.setOnClickListener(v -> {
			clearSelection();
			mMyCourseItem.getContentView().setChecked(true);
			if (isLogin()) {
				// The course screen is opened through its own static start helper rather than a
				// plain Intent.
				MyCourseActivity.start(mActivity);
			} else {
				startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
		});
	}

	/**
	 * Wraps each row's layout view in a UserMenuItem and sets its icon and a label read from the
	 * application context. The collection, wrong-topic and cached rows get their click handlers
	 * here; the remaining rows get theirs from setMenuClickListener.
	 */
	private void initMenuItem(View view) {

		view.findViewById(R.id.layout_item_my_vip).setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// A logged-out tap starts LoginActivity without asking for a result, so
				// onActivityResult is not triggered from here. When logged in, BuyVipActivity
				// opens if the VIP data is null or isLost() is false, and VipActivity opens only
				// when isLost() is true.
				if (Global.getInstance().isLogin()) {
					//没有vip或者vip失效显示开通vip页面否则显示我的会员
					if (Global.getInstance().getUser().getVipInfo().getData() == null
							|| !Global.getInstance().getUser().getVipInfo().getData().isLost()) {
						startActivity(new Intent(UserFragment.this.mActivity, BuyVipActivity.class));
					} else {
						startActivity(new Intent(UserFragment.this.mActivity, VipActivity.class));
					}
				} else {
					startActivity(new Intent(UserFragment.this.mActivity, LoginActivity.class));
				}
			}
		});
		mTvVipDate = (TextView) view.findViewById(R.id.tv_vip_date);

		mOrderItem = new UserMenuItem(view.findViewById(R.id.item_order));
		mOrderItem.setIconImageResource(R.drawable.ic_orders);
		// matchMenuItem compares server entry names against these same localized strings, so
		// changing a label string changes which update entries match a row.
		mOrderItem.setLabelText(CourseApplication.getContext().getString(R.string.str_my_order));

		//我的成就
		mAchievementItem = new UserMenuItem(view.findViewById(R.id.item_achievement));
		mAchievementItem.setIconImageResource(R.drawable.ic_my_achievement);
		mAchievementItem.setLabelText(CourseApplication.getContext().getString(R.string.str_my_achievement));

		//我的积分
		mIntegralItem = new UserMenuItem(view.findViewById(R.id.item_integral));
		mIntegralItem.setIconImageResource(R.drawable.ic_my_integral);
		mIntegralItem.setLabelText(CourseApplication.getContext().getString(R.string.str_my_points));

		//优惠券
		mVouchersItem = new UserMenuItem(view.findViewById(R.id.item_vouchers));
		mVouchersItem.setIconImageResource(R.drawable.ic_my_voucher);
		mVouchersItem.setLabelText(CourseApplication.getContext().getString(R.string.str_my_voucher));

		mPlaylistItem = new UserMenuItem(view.findViewById(R.id.item_playlist));
		mPlaylistItem.setIconImageResource(R.drawable.ic_playlist);
		mPlaylistItem.setLabelText(CourseApplication.getContext().getString(R.string.str_playlist));

		mMyCourseItem = new UserMenuItem(view.findViewById(R.id.item_my_course));
		mMyCourseItem.setIconImageResource(R.drawable.ic_my_course);
		mMyCourseItem.setLabelText(CourseApplication.getContext().getString(R.string.str_my_course));

		mMyCollectionItem = new UserMenuItem(view.findViewById(R.id.item_my_collection));
		mMyCollectionItem.setIconImageResource(R.drawable.ic_mycollection_user);
		mMyCollectionItem.setLabelText(CourseApplication.getContext().getString(R.string.str_my_collection));
		mMyCollectionItem.setOnClickListener(v -> {
			clearSelection();
			mMyCollectionItem.getContentView().setChecked(true);
			if (isLogin()) {
				startActivity(new Intent(mActivity, MyCollectionActivity.class));
			} else {
				startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
		});
		mWrongTopicItem = new UserMenuItem(view.findViewById(R.id.item_wrong_topic));
		mWrongTopicItem.setIconImageResource(R.drawable.ic_wrong_topic);
		mWrongTopicItem.setLabelText(CourseApplication.getContext().getString(R.string.str_wrong_question_set));
		mWrongTopicItem.setOnClickListener(v -> {
			clearSelection();
			mWrongTopicItem.getContentView().setChecked(true);
			if (isLogin()) {
				startActivity(new Intent(mActivity, WrongCourseActivity.class));
			} else {
				startActivityForResult(new Intent(mActivity, LoginActivity.class), 0);
			}
		});
		mMyCachedItem = new UserMenuItem(view.findViewById(R.id.item_my_cached));
		mMyCachedItem.setIconImageResource(R.drawable.ic_mycache);
		mMyCachedItem.setLabelText(CourseApplication.getContext().getString(R.string.str_my_cache));
		// This is the only row that opens its screen without checking login.
		mMyCachedItem.setOnClickListener(v -> {
			clearSelection();
			mMyCachedItem.getContentView().setChecked(true);
			startActivity(new Intent(mActivity, CachedWeikeActivity.class));
		});
		setMenuClickListener();
		// Under ServerInfo.sIsSpecialVersion the VIP row and the user info block are hidden,
		// although the VIP row's listener stays attached.
		if (ServerInfo.sIsSpecialVersion) {
			view.findViewById(R.id.layout_item_my_vip).setVisibility(View.GONE);
			view.findViewById(R.id.layout_user_info).setVisibility(View.GONE);
		}
	}

	/**
	 * Unchecks every row in mMenuList. Row clicks call it before checking the tapped row, so at
	 * most one row stays checked.
	 */
	private void clearSelection() {
		for (UserMenuItem item : mMenuList) {
			item.getContentView().setChecked(false);
		}
	}

	private boolean isLogin() {
		return Global.getInstance().isLogin();
	}

	/**
	 * Gson maps the JSON keys name, count and isNew onto these fields. A key missing from the JSON
	 * leaves the field at its default of null, 0 or false.
	 */
	public static class UserUpdateInfo {
		public UserUpdateInfo() {

		}

		@SerializedName("name")
		public String mName;
		@SerializedName("count")
		public int mCount;
		@SerializedName("isNew")
		public boolean mIsNew;
	}

	/**
	 * The checks are independent ifs, so one entry is tested against every label, and a name that
	 * matches none is ignored. For the order row, a count of 3 shows the dot, 0 hides it, and the
	 * count text is always hidden. Course and wrong-topic rows follow isNew. A null name throws at
	 * the first equals.
	 */
	private void matchMenuItem(UserUpdateInfo info) {
		if (info.mName.equals(CourseApplication.getContext().getString(R.string.str_my_order))) {
			mOrderItem.setNotificationVisibility(info.mCount > 0);
			mOrderItem.setCountTextVisibility(false);
		}
		if (info.mName.equals(CourseApplication.getContext().getString(R.string.str_my_course))) {
			mMyCourseItem.setNotificationVisibility(info.mIsNew);
		}
		if (info.mName.equals(CourseApplication.getContext().getString(R.string.str_wrong_question_set))) {
			mWrongTopicItem.setNotificationVisibility(info.mIsNew);
		}
		if (info.mName
				.equals(CourseApplication.getContext().getString(R.string.str_system_info))) {//系统信息
			Log.i("zxxtag", "系统信息：" + info.mIsNew);
			if (info.mIsNew) {//为true则显示红点
				mImgRedPoint.setVisibility(View.VISIBLE);
			} else {
				mImgRedPoint.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Renders from Global's login state. The first branch fills in the name and VIP line, shows
	 * the logged-in header, clears badges, wires the settings and message buttons and sets the
	 * avatar. The second shows the logged-out header and clears the same badges. The name lookup
	 * goes through getView() directly, so this should be called only once the view exists.
	 */
	public void updateLoginState(boolean needUpdateSelection) {
		Logger.i("zxxtag", "UserFragment updateLoginState()--------" + "  " + "isLogin:" + isLogin());
		if (isLogin()) {
			final TextView name = (TextView) getView().findViewById(R.id.tv_name);
			if (name != null) {
				name.setText(Global.getInstance().getUser().mName);
			}
			// Only when the VIP data exists and isLost() is true does it show str_outdate
			// formatted with getValidEndTime() and append str_member to the name. Otherwise the
			// date is made INVISIBLE, which keeps its space in the layout.
			if (Global.getInstance().getUser().getVipInfo().getData() != null && Global.getInstance()
					.getUser().getVipInfo().getData().isLost()) {
				mTvVipDate.setText(String.format(CourseApplication.getContext().getString(R.string.str_outdate),
						Global.getInstance().getUser().getVipInfo().getData().getValidEndTime()));
				mTvVipDate.setVisibility(View.VISIBLE);
				if (name != null) {
					name.setText(name.getText() + "" + getString(R.string.str_member));
				}
			} else {
				mTvVipDate.setVisibility(View.INVISIBLE);
			}
			mHeaderLogin.setVisibility(View.VISIBLE);
			mHeaderLogout.setVisibility(View.GONE);
			// Badges are cleared on every render. onResume renders before starting the fetch, so
			// dots from an earlier fetch disappear until the new results repaint them.
			mOrderItem.setCountTextVisibility(false);
			mOrderItem.setNotificationVisibility(false);
			mMyCourseItem.setCountTextVisibility(false);
			mMyCourseItem.setNotificationVisibility(false);
			mMyCollectionItem.setCountTextVisibility(false);
			mMyCollectionItem.setNotificationVisibility(false);
			mWrongTopicItem.setCountTextVisibility(false);
			mWrongTopicItem.setNotificationVisibility(false);

			if (getView() != null) {
				getView().findViewById(R.id.image_button_settings)
						.setOnClickListener(v -> startActivity(new Intent(mActivity, SettingsActivity.class)));
				getView().findViewById(R.id.image_button_message)
						.setOnClickListener(new OnSingleClickListener() {
							@Override
							public void onSingleClick(View v) {
								// Hides the dot before opening the message screen, so it stays
								// hidden until a later fetch reports a new system message.
								mImgRedPoint.setVisibility(View.GONE);
								startActivity(new Intent(mActivity, MessageActivity.class));
							}
						});
			}

			if (mUserImage != null) {
				// Decodes the default square image and rounds it. The source is recycled only
				// after getRoundedBitmap has been called on it both times.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.course_default_square);
				mUserBitmap = Utils.getRoundedBitmap(bitmap);
				mUserImage.setImageBitmap(Utils.getRoundedBitmap(bitmap));
				bitmap.recycle();
			}
		} else {
			mHeaderLogin.setVisibility(View.GONE);
			mHeaderLogout.setVisibility(View.VISIBLE);
			mTvVipDate.setVisibility(View.INVISIBLE);
			if (mLoginImage != null) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.course_default_square);
				mUserBitmap = Utils.getRoundedBitmap(bitmap);
				mLoginImage.setImageBitmap(Utils.getRoundedBitmap(bitmap));
				bitmap.recycle();
			}
			mOrderItem.setCountTextVisibility(false);
			mOrderItem.setNotificationVisibility(false);
			mMyCourseItem.setCountTextVisibility(false);
			mMyCourseItem.setNotificationVisibility(false);
			mMyCollectionItem.setCountTextVisibility(false);
			mMyCollectionItem.setNotificationVisibility(false);
			mWrongTopicItem.setCountTextVisibility(false);
			mWrongTopicItem.setNotificationVisibility(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Logger.d("TAG", "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d("TAG", "onResume");

		updateLoginState(false);

		if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
			mTask = new AsyncTask<Void, Void, List<UserUpdateInfo>>() {
				@Override
				protected List<UserUpdateInfo> doInBackground(Void params) {
					// Runs on mExecutor, passing the session token and the default error handler.
					// A null result leaves the badges as updateLoginState cleared them.
					return Parser.parseUpdateInfo(Global.getInstance().getToken(), ErrorHandler.getDefault());
				}

				@Override
				protected void onPostExecute(List<UserUpdateInfo> results) {
					super.onPostExecute(results);
					if (results != null) {
						// Applies the entries in the order the server returned them. An empty list
						// changes nothing.
						for (UserUpdateInfo info : results) {
							matchMenuItem(info);
						}
					}
				}
			};
			// Runs on this fragment's own single-thread executor with no input, since
			// doInBackground ignores its parameter.
			mTask.execute(mExecutor, null);
		}
		if (Global.getInstance().isLogin()) {
			mHeaderLogin.setVisibility(View.VISIBLE);
			mHeaderLogout.setVisibility(View.GONE);
		} else {
			mHeaderLogin.setVisibility(View.GONE);
			mHeaderLogout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		// Checks isRecycled first, so a bitmap that was already freed is not recycled again.
		if (mUserBitmap != null && !mUserBitmap.isRecycled()) {
			mUserBitmap.recycle();
		}
		// After shutdown the executor accepts no new tasks, which matches the fact that onResume
		// is not called again once onDestroy has run.
		mExecutor.shutdown();
		super.onDestroy();
		Logger.d("TAG", "onDestroy");
	}

}
