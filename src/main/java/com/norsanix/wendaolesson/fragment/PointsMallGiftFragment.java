/*
 * Shows the points-mall gift list and lets a logged-in user exchange points for a gift. On view
 * creation the PagerListView gets a page count of 10, this fragment's adapter, a column count on
 * tablets and the paging listener, and then a refresh is started. The listener's onLoadMore
 * fetches one page through Parser, either replaces mList or appends to it, and stores the new
 * items in the local database. onLoadComplete then hands the list to the adapter. Each row's
 * exchange button runs the exchange request on a single-thread executor and reports through the
 * host, which must be a PointsMallActivity.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.GiftsDetailActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.PointsMallActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.CoursePoints;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.HeaderGridAdapter;
import com.norsanix.wendaolesson.views.PagerListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PointsMallGiftFragment extends AbsListFragment {

    /**
     * Gives the fragment an empty arguments Bundle; it reads no arguments.
     */
    public static PointsMallGiftFragment newInstance() {
        Bundle args = new Bundle();
        PointsMallGiftFragment fragment = new PointsMallGiftFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The request code passed to startActivityForResult for both the gift detail screen and the
     * login screen.
     */
    private static final int LOGIN = 1;
    private PagerListView mListView = null;

    private Adapter mAdapter;
    private PointsList mList;
    /**
     * A single thread, so exchange requests run one at a time in the order they are submitted.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Saved in onAttach and cast to PointsMallActivity for dialogs, so the host must be that
     * activity.
     */
    private Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host Context that is not an Activity throws ClassCastException here.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown rejects new tasks but lets queued ones finish; their onPostExecute checks
        // isAdded before touching the UI.
        mExecutor.shutdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_points_mall, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (PagerListView) getListView();
        mListView.setPageCount(10);
        mListView.setDividerHeight(0);

        mAdapter = new Adapter(mActivity);
        setListAdapter(mAdapter);
        // On tablets the column count waits until the list has a measured width. For example, a
        // 1200px width with 300dip equal to 600px gives 1200 / 600 = 2 columns.
        if(Utils.isTablet(mActivity)) {
            mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int width = mListView.getWidth();
                    int itemWidthMin = Utils.getDip(getResources(), 300);
                    int columnNum = width / itemWidthMin;
                    mListView.setColumnNum(columnNum);

                    // The listener removes itself so it runs only once. Returning false cancels
                    // this draw pass, so the next frame is drawn with the new column count.
                    mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }
        mListView.setPagerListEventListener(mEventListener);
        initData();
    }
    PagerListView.OnPagerListEventListener mEventListener =
            new PagerListView.OnPagerListEventListener() {
                @Override
                public int onLoadMore(int page, int count, ErrorHandler errorHandler) {
                    int load = 0;
                    PointsList list = Parser.parsePointsMallGifts(errorHandler, page, count);
                    if (list != null && list.mCourseList != null) {
                        // Page 1, or the first load, replaces the whole list and passes true to
                        // the database. Later pages are appended to a copy of the list and pass false.
                        if (mList != null && page != 1) {
                            // The pages are merged into a new list rather than added to the old
                            // one, because the adapter still holds the old list until
                            // onLoadComplete calls setData. For example, 10 held items plus a
                            // 10-item page 2 give 20 in mList, while only the 10 new items go to
                            // the database.
                            List<CoursePoints> merged = new ArrayList<CoursePoints>(mList.mCourseList);
                            merged.addAll(list.mCourseList);
                            mList.mCourseList = merged;
                            // save course to local db.
                            if (list.mCourseList.size() != 0) {
                                DbHelper.sharedInstance(mActivity).insertCoursePoints(list.mCourseList, false);
                            }
                        } else {
                            mList = list;
                            if (list.mCourseList.size() != 0) {
                                DbHelper.sharedInstance(mActivity).insertCoursePoints(list.mCourseList, true);
                            }
                        }

                        if (list.mCourseList != null) {
                            load = list.mCourseList.size();
                        }
                    }
                    return load;
                }

                @Override
                public void onLoadComplete() {
                    // mList stays null until some page parses, so before that the adapter keeps
                    // its empty state.
                    if (mList != null) {
                        // The adapter is given the current list, which holds any appended items,
                        // right before notifyDataSetChanged.
                        mAdapter.setData(mList.mCourseList);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };



    /**
     * Exchange payload filled by Gson from the now_point, cost_points and goods_id keys. It is a
     * non-static inner class, unlike Result and PointsList.
     */
    public class GoodsInfo {

        @SerializedName("now_point")
        private int mCurrentPoints;
        @SerializedName("cost_points")
        private int mCostPoints;
        @SerializedName("goods_id")
        private String mGoodsId;

        int getCostPoints() {
            return mCostPoints;
        }

        public void setCostPoints(int costPoints) {
            mCostPoints = costPoints;
        }

        int getCurrentPoints() {
            return mCurrentPoints;
        }

        public void setCurrentPoints(int currentPoints) {
            mCurrentPoints = currentPoints;
        }

        String getGoodsId() {
            return mGoodsId;
        }

        public void setGoodsId(String goodsId) {
            mGoodsId = goodsId;
        }
        public GoodsInfo() {

        }
    }

    /**
     * Exchange response: onPostExecute treats code 0 as success, 502 as a refusal shown with
     * message, and any other code as a failure shown in a toast.
     */
    public static class Result {
        @SerializedName("code")
        private int mCode;
        @SerializedName("message")
        private String mMessage;
        /**
         * Gson reads this object from the JSON key "mGoodsInfo", not from a snake_case key like
         * its sibling fields.
         */
        @SerializedName("mGoodsInfo")
        private GoodsInfo mGoodsInfo;

        int getCode() {
            return mCode;
        }

        public void setCode(int code) {
            mCode = code;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            mMessage = message;
        }

        GoodsInfo getGoodsInfo() {
            return mGoodsInfo;
        }

        public void setGoodsInfo(GoodsInfo goodsInfo) {
            mGoodsInfo = goodsInfo;
        }

        public Result() {

        }
    }
    /**
     * One page of the gift list as parsed by Parser.parsePointsMallGifts; only mCourseList is read
     * here.
     */
    public static class PointsList {
        @SerializedName("courseList")
        public List<CoursePoints> mCourseList;
        @SerializedName("pointsCount")
        public int mPointsCount;
    }

    private void initData() {
        mListView.performRefresh();
    }

    /**
     * Binds CoursePoints rows. Its data comes only through setData from onLoadComplete, so it
     * shows nothing until the first page loads.
     */
    class Adapter extends HeaderGridAdapter {
        private List<CoursePoints> mData;
        private Context mContext;

        Adapter(Context context) {
            super(context);
            mContext = context;
        }

        public void setData(List<CoursePoints> courses) {
            mData = courses;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the list can render before any data arrives.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public CoursePoints getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View createView(int position, View convertView) {
            // mData is non-null here because a null list reports zero items.
            final CoursePoints course = mData.get(position);

            Holder holder = null;
            // Recycles row views: a new view gets a Holder stored in its tag, and a reused view
            // brings back its Holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.course_list_item_points, null);
                holder = new Holder();
                holder.initViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The view id is reset to the position on every bind, since recycled views move
            // between positions.
            convertView.setId(position);
            // A new listener is attached on each bind so the click opens the detail screen for
            // this row's course rather than a recycled one. It passes the gift id, its status and
            // the course id.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (course != null) {
                        Intent intent = new Intent();
                        intent.putExtra("points_mall_gift_id", course.pointId);
                        intent.putExtra("points_mall_gift_state", course.giftStatus);
                        intent.putExtra("course_id", course.courseId);
                        intent.setClass(mActivity, GiftsDetailActivity.class);
                        startActivityForResult(intent, LOGIN);
                    }
                }
            });

            holder.setContentByCourse(course);

            return convertView;
        }

        class Holder {

            TextView mTvName;
            TextView mTvPoints;
            TextView mTvTime;
            Button mBtnExchange;
            TextView mTvTag;
            ImageView mImgIcon;
            CoursePoints mCourse;

            private void initViews(View convertView) {
                this.mImgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
                this.mTvName = (TextView) convertView.findViewById(R.id.tv_name);

                this.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                this.mTvPoints = (TextView) convertView.findViewById(R.id.tv_points_value);
                this.mBtnExchange = (Button) convertView.findViewById(R.id.button_exchange);
                this.mTvTag = (TextView) convertView.findViewById(R.id.tv_time_out);
            }

            /**
             * setContentUi runs first and disables the button. Later steps override it: only
             * status 0 calls setOnClickListener, which makes the button clickable again, so
             * statuses 1 to 4 stay unclickable. Status 3 hides the tag even when timeStatus is 1,
             * because this switch runs after setContentUi.
             */
            private void setContentByCourse(final CoursePoints course) {
                mCourse = course;
                setContentUi(course);

                switch (course.giftStatus) {
                    case 0:
                        mBtnExchange.setBackgroundResource(R.drawable.button_background_green_full);
                        mBtnExchange.setText(R.string.str_want_exchange);
                        mBtnExchange.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickExchangeNormal(course);
                            }
                        });

                        break;
                    case 1:
                        mBtnExchange.setText(R.string.str_exchanged);
                        mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full);

                        break;
                    case 2:
                        mBtnExchange.setText(getString(R.string.str_all_exchanged));
                        mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full);

                        break;
                    case 3:
                        mTvTag.setVisibility(View.GONE);
                        mBtnExchange.setText(R.string.str_not_start);
                        mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full);

                        break;
                    case 4:
                        mBtnExchange.setText(getString(R.string.str_is_expired_yes));
                        mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full);

                        break;
                    default:
                        break;
                }
            }

            /**
             * for exchange button onClickListener
             */
            private void onClickExchangeNormal(final CoursePoints course) {
                // A user who is not logged in is sent to login, and no exchange is made.
                if (!Global.getInstance().isLogin() ) {
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(intent, LOGIN);
                } else {
                    ((PointsMallActivity) mActivity).showProgressDialog(getString(R.string.str_gift_exchanging));
                    AsyncTask<Void, Void, Result> exchangeTask =
                            new AsyncTask<Void, Void, Result>() {
                                ErrorHandler mError = new ErrorHandler();

                                @Override
                                protected Result doInBackground(Void params) {
                                    return Parser.parseExchangeGifts(mError, course.pointId);
                                }

                                @Override
                                protected void onPostExecute(Result results) {
                                    super.onPostExecute(results);
                                    // If the fragment was detached while the request ran, the UI
                                    // is not touched.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // A null response keeps code -1, which falls to the default
                                    // branch and shows the generic failure text.
                                    int resultCode = -1;
                                    if (results != null) {
                                        resultCode = results.getCode();
                                    }

                                    ((PointsMallActivity) mActivity).dismissProgressDialog();
                                    switch (resultCode) {
                                        // On success the shared CoursePoints is marked exchanged,
                                        // so later binds show status 1. The button is changed only
                                        // if this Holder still shows that course; the row may have
                                        // been recycled to another gift while the request ran.
                                        case 0:
                                            ((PointsMallActivity) mActivity).showResultDialog(true, results.getGoodsInfo().getCostPoints(), results.getGoodsInfo().getCurrentPoints(), MyVouchersDialogFragment.DIALOG_FROM_GIFT, results.getGoodsInfo().getGoodsId(), getString(R.string.str_continue_exchange), getString(R.string.str_use_now));
                                            course.giftStatus = 1;
                                            if (mCourse == course) {
                                                mBtnExchange.setText(getString(R.string.str_exchanged));
                                                mBtnExchange.setBackgroundResource(R.drawable.button_background_gray_full);
                                                mBtnExchange.setClickable(false);
                                            }

                                            break;
                                        // Code 502 shows the server message in a dialog with
                                        // cancel and confirm labels instead of a toast.
                                        case 502:
                                            ((PointsMallActivity) mActivity).showResultDialog(false, results.getMessage(), MyVouchersDialogFragment.DIALOG_FROM_GIFT, getString(R.string.str_cancel), getString(R.string.str_confirm));

                                            break;
                                        default:
                                            Utils.toast(mActivity, results != null ? results.getMessage() : CourseApplication.getContext().getString(R.string.str_get_fail));

                                            break;
                                    }
                                }
                            };
                    // Queued on mExecutor, which serializes exchanges and is shut down in
                    // onDestroy.
                    exchangeTask.execute(mExecutor, null);
                }
            }

            /**
             * Fills the fields shared by all statuses. It also disables the button, so each bind
             * starts unclickable before the status switch.
             */
            private void setContentUi(CoursePoints course) {
                mTvTag.setVisibility(course.timeStatus == 1 ? View.VISIBLE : View.GONE);
                mBtnExchange.setClickable(false);
                // The image URL is the server's points-picture base followed by the course's
                // picture id. The memory cache is skipped, so a changed picture under the same id
                // is reloaded.
                Glide.with(mContext).load(ServerInfo.sPointsPictureBase + course.pictureId).skipMemoryCache(true)
                        .placeholder(R.drawable.course_default).crossFade().into(mImgIcon);
                mTvName.setText(course.name);

                if (course.timeStatus == 0) {
                    // remain_time( 0:无限期 1:有限期 )
                    mTvTime.setText(String.format(getString(R.string.str_valid_time), getString(R.string.str_valid_forever)));
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // Start and end times are multiplied by 1000L into milliseconds as a long
                    // product, so large second counts cannot overflow int. SimpleDateFormat
                    // formats them in the device's default time zone.
                    mTvTime.setText(String.format(getString(R.string.str_voucher_valid_time), sdf.format(new Date(course.startTime * 1000L)), sdf.format(new Date(course.endTime * 1000L))));
                }

                // Shows the points cost of the gift, converted to text for the format string.
                mTvPoints.setText(String.format(getString(R.string.str_require_point_colon), Integer.toString(course.points)));
            }
        }

    }
}
