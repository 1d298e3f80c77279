/*
 * Shows a course's ratings and comments: a personal rating bar the user taps to rate the course, a
 * list header with the average rating, comment count and labels, and a paged comment list.
 * Comments are fetched one page at a time by loadMoreComment on a shared single-thread executor.
 * refreshCommentResult then merges each page into mDataCommentList, which the inner CommentAdapter
 * reads as JSONObject entries. mPage is the shared paging state: every refresh path resets it to 1
 * and clears the list, and each non-empty page advances it. Rating and consulting need a logged-in
 * user; otherwise LoginActivity is started through the host, which the code casts to
 * CourseDetailActivity.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.model.CourseComment;
import com.norsanix.wendaolesson.model.CourseDetail;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.LabelLayout;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PullListView;
import com.norsanix.wendaolesson.views.RatingBar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程下面的评论框
 */
public class CourseRatingFragment extends AbsBaseFragment {

	private CourseDetail mDetail;
	private RatingBar mRatingBarPersonal;
	private RatingBar mRatingBarTotal;
	private TextView mTextRatePersonal;
	private PullListView mListComment;
	/**
	 * Raw comment entries, which the adapter casts to JSONObject. Page 1 replaces the list and
	 * later pages append to it.
	 */
	private List mDataCommentList;
	/**
	 * Page that the next request asks for. It is reset to 1 on refresh and incremented only after
	 * a page that returned entries.
	 */
	public int mPage = 1;
	private TextView mTextLoadMore;
	private TextView mTextCommentCount;
	private LabelLayout mLabelLayout;
	private TextView mTextTotalRate;
	private View mFooterView;
	private CommentAdapter mCommentAdapter;
	/**
	 * Taken from the last server response, and checked in handlePersonalRate so a user who has
	 * already rated gets a toast instead of the rating dialog.
	 */
	private boolean mIsRated = false;
	private LinearLayout mLayoutLoadingMore;
	private RelativeLayout mLayoutCommentEmpty;
	/**
	 * Number passed to the consult dialog. setCourseDetail replaces it with the producer's number
	 * or with a single space.
	 */
	private String mPhoneNumber = "10000000000";
	private Activity mActivity;
	/**
	 * Static, so comment loads from every instance of this fragment run one at a time, in
	 * submission order.
	 */
	private static final ExecutorService sCommentExecutor = Executors.newSingleThreadExecutor();

	/**
	 * The detail is stored under "course_detail", the key that onCreate reads back.
	 */
	public static Fragment newInstance(CourseDetail detail) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("course_detail", detail);
		Fragment fragment = new CourseRatingFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Later code casts this same reference to CourseDetailActivity, so the fragment only works
		// inside that activity.
		mActivity = (Activity) context;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDetail = getArguments().getParcelable("course_detail");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_coursecomment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The list is created before the adapter is attached, so getCount never reads a null list.
		mDataCommentList = new ArrayList();
		View ratingLayout = view.findViewById(R.id.layout_rating);
		mTextRatePersonal = (TextView) view.findViewById(R.id.tv_courserate_personal);
		mRatingBarPersonal = (RatingBar) view.findViewById(R.id.ratingbar_courserating_personal);
		// Half stars are enabled, and the bar shows zero until a response supplies the user's own
		// rating.
		mRatingBarPersonal.halfStar(true);
		mRatingBarPersonal.setStar(0.0f);
		ratingLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				handlePersonalRate();
			}
		});
		mListComment = (PullListView) view.findViewById(R.id.list_coursecomment);
		// This call assigns the header and footer views that loadMoreComment and
		// refreshCommentResult use, so it must run before any load starts.
		setListHeaderAndFooter();
		mCommentAdapter = new CommentAdapter();
		mListComment.setAdapter(mCommentAdapter);
		View askView = view.findViewById(R.id.layout_courseconsult);
		askView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// 点击后显示联系拨打电话框
				if (Global.getInstance().isLogin()) {
					showCallDialog(mPhoneNumber);
				} else {
					Intent intent = new Intent(mActivity, LoginActivity.class);
					// The login result goes to the activity under REQ_RATE, not to this fragment.
					mActivity.startActivityForResult(intent, CourseDetailActivity.REQ_RATE);
				}
			}
		});
		mLayoutCommentEmpty = (RelativeLayout) view.findViewById(R.id.layout_courserate_empty);
		// Tapping the empty placeholder shows the list again and retries from page 1.
		mLayoutCommentEmpty.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View view) {
				if (mDetail != null) {
					mListComment.setVisibility(View.VISIBLE);
					mLayoutCommentEmpty.setVisibility(View.GONE);
					mPage = 1;
					mDataCommentList.clear();
					loadMoreComment();
				}
			}
		});
		// Pull-to-refresh starts over from page 1. Because the list is cleared first, it stays
		// empty if the reply carries no comment list.
		mListComment.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mDetail != null) {
					mPage = 1;
					mDataCommentList.clear();
					loadMoreComment();
				}
			}
		});
	}

	private void showCallDialog(String phoneNumber) {
		((CourseDetailActivity)mActivity).showResultDialog(ResultDialogFragment.FROM_WANT_CONSULT, phoneNumber);
		
	}
	
	private void showOtherDialog( int from, String content) {
		((CourseDetailActivity)mActivity).showResultDialog(from, content);
		
	}
	/**
	 * Called when the detail arrives after creation. The load starts only while the fragment is
	 * added, because loadMoreComment touches its views.
	 */
	public void setCourseDetail(CourseDetail detail){
		mDetail = detail;
		if( detail != null){
			// The producer's number is used only when both checked fields are non-null; otherwise
			// a blank space is used.
			if( detail.pictureId != null && detail.producer.mPhoneNumber != null){
				mPhoneNumber = detail.producer.mPhoneNumber;
			}else{
				mPhoneNumber = " ";
			}
			if( isAdded()){
				mPage = 1;
				updateDetail();
			}
		}
	}
	
	private void updateDetail(){
		loadMoreComment();
	}

	/**
	 * Checks run in this order: not logged in opens login, no detail shows an error toast, already
	 * rated shows a toast. For a public course or the special version, only a course that belongs
	 * to the user can be rated. Otherwise the course must belong to the user, or the VIP data must
	 * be non-null with isLost() true; if neither holds, a buy dialog is shown.
	 */
	private void handlePersonalRate() {
		if (Global.getInstance().isLogin()) {
			if (mDetail == null) {
				Utils.toast(mActivity, CourseApplication.getContext().
						getString(R.string.str_rate_data_error));
			} else {
				if (!mIsRated) {

					if (mDetail.isPublic() || ServerInfo.sIsSpecialVersion) {
						if (mDetail.isBelongToMe) {// 公开课 && 已经加入 可以评价
							doRate();
						} else { // 公开课 && 未加入 不可评价
							showOtherDialog(ResultDialogFragment.FROM_ADD_COURSE, getString(R.string.str_add_before_rate));
						}

					} else {
						if (mDetail.isBelongToMe
								|| (Global.getInstance().getUser().getVipInfo().getData() != null && Global
										.getInstance().getUser().getVipInfo().getData()
										.isLost())) { // 会员(已经购买) 可以评价
							doRate();
						} else { // 会员（没有购买） 不可评价
							showOtherDialog(ResultDialogFragment.FROM_BUY_COURSE, getString(R.string.str_buy_before_rate));
						}
					}
				} else {
					Utils.toast(mActivity, CourseApplication.getContext().
							getString(R.string.str_rate_already));
				}
			}
		} else {
			Intent intent = new Intent(mActivity, LoginActivity.class);
			mActivity.startActivityForResult(intent, CourseDetailActivity.REQ_RATE);
		}
	}

	/**
	 * Opens the rating dialog and pauses the host's player while it is open.
	 */
	private void doRate() {
		AddCourseRateDialogFragment diaAddComment = AddCourseRateDialogFragment
				.newInstance(mDetail);
		diaAddComment.show(getFragmentManager(), "addcomment");
		((CourseDetailActivity)mActivity).changePlayerStatus(CourseDetailActivity.STATUS_PAUSE);
	}

	@SuppressLint("InflateParams")
	private void setListHeaderAndFooter() {
		LinearLayout headerView = (LinearLayout) LayoutInflater.from(mActivity).
				inflate(R.layout.header_coursecomment_list, null);
		mRatingBarTotal = (RatingBar) headerView.findViewById(R.id.ratingbar_rating_total);
		mRatingBarTotal.setClickable(false);
		mRatingBarTotal.setStar(0);
		mTextTotalRate = (TextView) headerView.findViewById(R.id.tv_course_comment_point);

		mTextCommentCount = (TextView) headerView.findViewById(R.id.tv_comment_count);
		mLabelLayout = (LabelLayout) headerView.findViewById(R.id.label_layout_hot_label);
		mLabelLayout.setLabelClickable(false);
		mLabelLayout.setHorizontalSpacing((float) 20.0);
		mLabelLayout.setVerticalSpacing((float) 10.0);
		mFooterView = LayoutInflater.from(mActivity).
				inflate(R.layout.footer_coursecomment_list, null);
		mTextLoadMore = (TextView) mFooterView.findViewById(R.id.id_course_comment_load_more);
		mLayoutLoadingMore = (LinearLayout) mFooterView.findViewById(R.id.id_layout_loading_more);
		// The footer loads the next page only while the loading indicator is hidden. This stops a
		// second request for the same mPage while one is still running.
		mFooterView.setOnClickListener(view -> {
			if (mDetail != null && mLayoutLoadingMore.getVisibility() != View.VISIBLE) {
				loadMoreComment();
			}
		});
		mListComment.addHeaderView(headerView);
		mListComment.addFooterView(mFooterView);
	}

	/**
	 * Swaps the footer text for the loading indicator, then fetches page mPage in the background.
	 * mDetail must be non-null, because doInBackground reads its courseId.
	 */
	public void loadMoreComment() {
		mFooterView.setVisibility(View.VISIBLE);
		mTextLoadMore.setVisibility(View.GONE);
		mLayoutLoadingMore.setVisibility(View.VISIBLE);
		// All calls share one single-thread executor.
		new AsyncTask<Void, Void, CourseComment>() {
			@Override
			protected CourseComment doInBackground(Void params) {

				return Parser.getCourseComment(Global.getInstance().getToken(), mDetail.courseId, mPage);
			}

			@Override
			protected void onPostExecute(CourseComment comment) {
				super.onPostExecute(comment);
				// When the fragment was detached while the request ran, the result is dropped and
				// no views are touched.
				if (!isAdded()) {
					return;
				}
				refreshCommentResult(comment);
				mListComment.notifyRefreshComplete();
			}
		}.execute(sCommentExecutor, null);

	}

	/**
	 * Worked example with a rateCount of 25 and pages of 10 entries: after page 1 the list holds
	 * 10, which is less than 25, so the footer stays visible and mPage becomes 2. After page 3 the
	 * list holds 25, so the footer turns invisible and mPage becomes 4.
	 */
	private void refreshCommentResult(CourseComment comment) {
		Logger.i("zxxtag", "refreshCommentResult()");
		if (comment != null) {
			mIsRated = comment.isRated();
			if (mIsRated) {
				mTextRatePersonal.setText(CourseApplication.getContext().getString(R.string.str_my_rate));
				mRatingBarPersonal.setStar(comment.getUserRate());
			} else {
				mTextRatePersonal.setText(CourseApplication.getContext().
						getString(R.string.str_rate_to_course));
				mRatingBarPersonal.setStar(0);
			}
			// A null list on page 1 leaves mDataCommentList as it was; the refresh paths have
			// already cleared it.
			if (mPage == 1) {
				if( comment.getListComment()!= null ){
					mDataCommentList = comment.getListComment();
				}
				
			} else if (comment.getListComment() != null) {
				mDataCommentList.addAll(comment.getListComment());
			}
			mCommentAdapter.notifyDataSetChanged();
			if (mDataCommentList.size() < comment.getRateCount()) {
				mFooterView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so the footer keeps its space at the end of the
				// list.
				mFooterView.setVisibility(View.INVISIBLE);
			}
			// An empty page does not advance mPage, so the next load asks for the same page again.
			if (comment.getListComment() != null && comment.getListComment().size() > 0) {
				mPage++;
			}
			if (mDataCommentList.size() < 1) {
				mLayoutCommentEmpty.setVisibility(View.VISIBLE);
				mListComment.setVisibility(View.GONE);
			} else {
				mLayoutCommentEmpty.setVisibility(View.GONE);
				mListComment.setVisibility(View.VISIBLE);
				mRatingBarTotal.setStar(comment.getAverageRate());
				// The average is rounded to one decimal with US symbols, so the decimal point is
				// always '.' and parseDouble accepts it. For example, 4.26 formats to "4.3 ", and
				// parseDouble trims the space and returns 4.3.
				mTextTotalRate.setText(String.format(getString(
						R.string.str_total_rate), Double.parseDouble(new DecimalFormat(
								"0.0 ", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(String.valueOf(comment.getAverageRate()))))));
				mTextCommentCount.setText(String.format(getString(
						R.string.str_total_comment_count), comment.getRateCount()));
				// Clearing the children first means the child count is always zero here, so the
				// labels are rebuilt from each response.
				mLabelLayout.removeAllViews();
				if (mLabelLayout.getChildCount() == 0) {
					mLabelLayout.addChildByText(comment.getListlabel(), 1);
				}
			}

		}
		// This runs even when the response is null, so the footer becomes clickable again after a
		// failed load.
		mTextLoadMore.setVisibility(View.VISIBLE);
		mLayoutLoadingMore.setVisibility(View.GONE);
	}

	/**
	 * Rows read mDataCommentList directly, and an item's id is its position.
	 */
	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataCommentList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataCommentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentHolder holder;
			// New rows inflate the layout, cache their views in a holder, and get the rounded
			// default avatar once; recycled rows reuse the holder stored in the tag.
			if (convertView == null) {
				holder = new CommentHolder();
				convertView = LayoutInflater.from(mActivity).
						inflate(R.layout.item_coursecomment, parent, false);
				holder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_comment_username);
				holder.mTvCommentContent = (TextView) convertView.findViewById(R.id.tv_comment_content);
				holder.mTvCommentReply = (TextView) convertView.findViewById(R.id.tv_comment_reply);
				holder.mRatingBar = (RatingBar) convertView.findViewById(R.id.ratingbar__coursecomment);
				holder.mTvTimestamp = (TextView) convertView.findViewById(R.id.tv_comment_timestamp);
				holder.mImgUser = (ImageView) convertView.findViewById(R.id.img_comment_user);
				holder.mRatingBar.setClickable(false);
				holder.mRatingBar.halfStar(true);
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.evaluation_user_head_null);
				holder.mImgUser.setImageBitmap(Utils.getRoundedBitmap(bitmap));
				bitmap.recycle();
				convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}
			// Each entry is expected to carry member_name (URL-encoded UTF-8), content,
			// teacher_explain, addtime in seconds, and star as a numeric string.
			JSONObject jsonContent = (JSONObject) mDataCommentList.get(position);
			try {
				holder.mTvUserName.setText(URLDecoder.decode(jsonContent.getString("member_name"), "UTF-8"));
				holder.mTvCommentContent.setText(jsonContent.getString("content"));
				// An empty teacher_explain hides the reply line, which a recycled row may still be
				// showing.
				if (jsonContent.getString("teacher_explain").equals("")) {
					holder.mTvCommentReply.setVisibility(View.GONE);
				} else {
					holder.mTvCommentReply.setVisibility(View.VISIBLE);
					holder.mTvCommentReply.setText(String.format(getString(
							R.string.str_teacher_reply), jsonContent.getString("teacher_explain")));
				}
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// addtime is in seconds, so it is multiplied by 1000 to get milliseconds. For
				// example, "60" gives 60000 ms, one minute after the epoch, formatted in the
				// device's default time zone.
				holder.mTvTimestamp.setText(df.format(new Timestamp(Long.parseLong(jsonContent.getString("addtime")) * 1000)));
				holder.mRatingBar.setStar(Float.parseFloat(jsonContent.getString("star")));
			} catch (JSONException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Caches a row's child views so getView does not look them up again on reuse.
		 */
		class CommentHolder {
			TextView mTvUserName, mTvCommentReply, mTvCommentContent, mTvTimestamp;
			RatingBar mRatingBar;
			ImageView mImgUser;
		}
	}
}
