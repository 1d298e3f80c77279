/*
 * Adds pull-to-refresh to a ListView. Every header the caller adds sits inside one LinearLayout
 * container, which is the list's only real header, and the first child of that container is the
 * refresh-state row. onTouchEvent runs a four-state machine (idle, pull, release, refreshing)
 * using the vertical drag distance divided by RATIO. updateHeaderViewByState then applies the
 * current state to the arrow, the progress bar, the tip text and the row height. Scroll callbacks
 * pass through this view first so it can track the first visible item before forwarding them.
 * Refreshing starts on release or through performRefresh, and only notifyRefreshComplete brings
 * the state back to idle.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.ArrayList;

/**
 * 下拉可刷新的ListView
 * 方法配置：
 * 1. 调用{@link #setOnRefreshListener}, 设置刷新事件监听
 * 1.1 实现{@link OnRefreshListener}中的{@link OnRefreshListener#onRefresh()}方法，实现刷新请求逻辑
 * 2. 刷新操作完成后需要调用此方法{@link #notifyRefreshComplete()}更新ListView的状态
 * 3. 调用{@link #performRefresh()}可主动进入刷新状态并触发刷新
 * <p/>
 * 4. {@link #setRefreshEnable(boolean)}设置是否可进行刷新 <p/>
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * The drag distance is divided by this before use, so the row grows at a third of the finger's
     * speed; for example, a 180 px drag gives a 60 px row.
     */
    private static final int RATIO = 3;

    private static final int STATE_RELEASE_TO_REFRESH = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    /**
     * These two states have package visibility because getPullState exposes the state to the
     * package.
     */
    static final int STATE_REFRESHING = 2;
    static final int STATE_IDLE = 3;

    // 动画旋转
    private RotateAnimation mAnimationRotate;
    private RotateAnimation mAnimationRotateReverse;

    /**
     * Holds the caller's header views in the order they were added; the container itself is never
     * in this list.
     */
    private final ArrayList<View> mHeaderViews = new ArrayList<View>();
    /**
     * Registered with the ListView once, in init; child 0 is the refresh row and the caller's
     * headers follow it.
     */
    private LinearLayout mHeaderView = null;
    private View mRefreshStateView;
    private ImageView mImageArrow; // 下拉向上箭头
    private ProgressBar mProgressLoading; //下拉时加载Progress
    private TextView mTextState; // 当前状态
    private int mHeaderHeight; // 头部高度

    /**
     * Set once a gesture is seen while the list is at its top; mStartY is valid only while this is
     * true, and it is reset on up or cancel.
     */
    private boolean mIsRecorded = false;
    /**
     * Set on the change from pull to release, so that the next change back to pull plays the
     * reverse arrow rotation.
     */
    private boolean mIsBack;
    /**
     * Stays false until setOnRefreshListener or setRefreshEnable(true) is called; while false,
     * onTouchEvent passes every event straight to the ListView.
     */
    private boolean mIsRefreshable = false;
    private int mState;

    private int mStartY;
    /**
     * Written by onScroll; checkTop reads it, and updateViewHeight reads it to decide whether to
     * animate.
     */
    private int mFirstItemIndex;

    private AbsListView.OnScrollListener mOnScrollListener;
    private OnRefreshListener mOnRefreshListener;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so animation frames
     * run on that thread.
     */
    private Handler mHandlerInternal = new Handler();
    /**
     * The frame runnable of the height animation in progress, or null; it is cancelled before any
     * new height is applied.
     */
    private Runnable mHeightRunnable;

    public PullListView(Context context) {
        super(context);
        init(context);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // 初始化
    @SuppressLint("InflateParams")
    private void init(Context context) {
        // Serves two purposes: it is the threshold that drag distance / RATIO must reach for the
        // release state, and it is the height the row is held at while refreshing.
        mHeaderHeight = Utils.getDip(getResources(), 60.0f);

        mHeaderView = new LinearLayout(context);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);

        mRefreshStateView = LayoutInflater.from(context).inflate(R.layout.pulllist_header, null, false);
        mHeaderView.addView(mRefreshStateView);

        mImageArrow = (ImageView) mRefreshStateView.findViewById(R.id.img_head_arrow);
        mProgressLoading = (ProgressBar) mRefreshStateView.findViewById(R.id.progress_bar_head);
        mTextState = (TextView) mRefreshStateView.findViewById(R.id.tv_head_tips);

        // The row starts at height 0, so hideViewIfNoHeight also sets it to GONE.
        updateViewHeight(mRefreshStateView, 0, false); // 不显示
        // Calling super skips the overridden addHeaderView, so the container never enters
        // mHeaderViews and cannot be selected.
        super.addHeaderView(mHeaderView, null, false);
        // The view listens to its own scrolling; the public setOnScrollListener override only
        // stores the caller's listener.
        super.setOnScrollListener(this);

        // The arrow turns to -180 degrees around its centre in 250 ms and, because of fillAfter,
        // stays there; the reverse animation returns it to 0 in 200 ms.
        mAnimationRotate = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mAnimationRotate.setInterpolator(new LinearInterpolator());
        mAnimationRotate.setDuration(250);
        mAnimationRotate.setFillAfter(true);

        mAnimationRotateReverse = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mAnimationRotateReverse.setInterpolator(new LinearInterpolator());
        mAnimationRotateReverse.setDuration(200);
        mAnimationRotateReverse.setFillAfter(true);

        mState = STATE_IDLE;
        mIsRefreshable = false;
    }

    // 添加头部View方法
    @Override
    public void addHeaderView(View view, Object data, boolean isSelectable) {
        // The data and isSelectable arguments are ignored; the view goes into the container like
        // any other header.
        addHeaderView(view);
    }

    @Override
    public void addHeaderView(View view) {
        // Putting the view in the container rather than in the ListView keeps the container as the
        // adapter's only header.
        mHeaderViews.add(view);
        mHeaderView.addView(view);
    }

    /**
     * 头部View数量
     */
    @Override
    public int getHeaderViewsCount() {
        // Counts only the caller's views, not the container, even though the container is the
        // ListView's real header.
        return mHeaderViews.size();
    }

    @Override
    public boolean removeHeaderView(View view) {
        // Views that were never added return false and leave the container unchanged.
        if (mHeaderViews.contains(view)) {
            mHeaderViews.remove(view);
            mHeaderView.removeView(view);
            return true;
        }
        return false;
    }

    /**
     * 设置滑动监听事件
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        // Stores the listener instead of calling super, so this view keeps receiving scroll events
        // and forwards them to the caller.
        mOnScrollListener = onScrollListener;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is recorded before forwarding, so checkTop always sees the latest position.
        mFirstItemIndex = firstVisibleItem;

        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(absListView, scrollState);
        }
    }

    /**
     * 监听Touch事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsRefreshable) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The baseline is captured only at the top; if a gesture starts lower down,
                    // ACTION_MOVE can still capture it once the list reaches the top.
                    if (!mIsRecorded && checkTop()) {
                        mIsRecorded = true;
                        mStartY = (int) ev.getY();
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A refresh in progress is left alone. Releasing from pull-to-refresh
                    // collapses the header, and releasing past the threshold starts the refresh.
                    // A cancelled gesture only collapses the header.
                    if (mState != STATE_REFRESHING) {
                        if (mState == STATE_PULL_TO_REFRESH || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                            mState = STATE_IDLE;
                            updateHeaderViewByState();
                        } else if (mState == STATE_RELEASE_TO_REFRESH) {
                            mState = STATE_REFRESHING;
                            updateHeaderViewByState();
                            onRefresh();
                        }
                    }

                    // Resetting these per gesture makes the next gesture take a fresh baseline and
                    // stops a stale reverse rotation from playing.
                    mIsRecorded = false;
                    mIsBack = false;
                    // ListView over scroll is allowed again
                    setOverScrollMode(View.OVER_SCROLL_ALWAYS);

                    break;

                case MotionEvent.ACTION_MOVE:
                    final int tempY = (int) ev.getY();
                    if (!mIsRecorded && checkTop()) {
                        mIsRecorded = true;
                        mStartY = tempY;
                    }

                    if (mState != STATE_REFRESHING && mIsRecorded) {
                        // from "Release to Refresh" back to "Pull to Refresh" or "Idle"
                        if (mState == STATE_RELEASE_TO_REFRESH) {

                            // Pins the list to its first position while the header is pulled, so
                            // the content does not scroll with the finger.
                            setSelection(0);

                            // Integer division applies. With mHeaderHeight 180 and a 300 px drag,
                            // 300 / 3 = 100 < 180, so the state goes back to pull; a drag of 0 or
                            // less goes to idle instead.
                            if (((tempY - mStartY) / RATIO < mHeaderHeight) && (tempY - mStartY) > 0) {
                                mState = STATE_PULL_TO_REFRESH;
                                updateHeaderViewByState();

                            } else if (tempY - mStartY <= 0) {
                                mState = STATE_IDLE;
                                updateHeaderViewByState();
                            }
                        }
                        // from "Pull to Refresh" to "Release to Refresh" or "Idle"
                        else if (mState == STATE_PULL_TO_REFRESH) {

                            setSelection(0);

                            // With mHeaderHeight 180, a drag of at least 540 px is needed, because
                            // 540 / 3 = 180.
                            if ((tempY - mStartY) / RATIO >= mHeaderHeight) {
                                mState = STATE_RELEASE_TO_REFRESH;
                                mIsBack = true;
                                updateHeaderViewByState();

                            } else if (tempY - mStartY <= 0) {
                                mState = STATE_IDLE;
                                updateHeaderViewByState();
                            }
                        }
                        // from "Idle" to "Pull to Refresh"
                        else if (mState == STATE_IDLE) {
                            // Any downward movement starts a pull; moving upward leaves the state
                            // idle.
                            if (tempY - mStartY > 0) {
                                mState = STATE_PULL_TO_REFRESH;
                                updateHeaderViewByState();
                            }
                        }

                        // update the head view
                        if (mState == STATE_PULL_TO_REFRESH
                                || mState == STATE_RELEASE_TO_REFRESH) {
                            // no ListView over scroll while pulling
                            setOverScrollMode(View.OVER_SCROLL_NEVER);
                            // The row follows the finger directly, without animation; for example,
                            // a 300 px drag sets the row to 100.
                            updateViewHeight(mRefreshStateView, (tempY - mStartY) / RATIO, false);
                        }
                    }

                    break;

                default:
                    break;
            }
        }

        // Every event still reaches the ListView, so normal scrolling and clicks keep working.
        return super.onTouchEvent(ev);
    }

    /**
     * 顶部位置检测
     */
    private boolean checkTop() {
        // "At the top" means the container is the first visible item and has scrolled no more than
        // 20 px above the list's top edge.
        return mFirstItemIndex == 0 && mHeaderView.getTop() > -20;
    }

    /**
     * 刷新View逻辑处理
     */
    private void updateHeaderViewByState() {
        // Read once because both the pull branch and the idle branch use it.
        final String strPullToRefresh = getContext().getString(R.string.str_pull_to_refresh);
        switch (mState) {
            case STATE_RELEASE_TO_REFRESH:
                mImageArrow.setVisibility(View.VISIBLE);
                mProgressLoading.setVisibility(View.GONE);
                mTextState.setVisibility(View.VISIBLE);

                // Release to update
                mImageArrow.clearAnimation();
                mImageArrow.startAnimation(mAnimationRotate);

                // Release to refresh
                mTextState.setText(R.string.str_loosen_to_refresh);
                break;

            case STATE_PULL_TO_REFRESH:
                mProgressLoading.setVisibility(View.GONE);
                mTextState.setVisibility(View.VISIBLE);
                mImageArrow.clearAnimation();
                mImageArrow.setVisibility(View.VISIBLE);

                // update image mImageArrow
                if (mIsBack) {
                    mIsBack = false;
                    mImageArrow.clearAnimation();
                    mImageArrow.startAnimation(mAnimationRotateReverse);
                    // pull to refresh
                    mTextState.setText(strPullToRefresh);

                } else {
                    // pull to refresh
                    mTextState.setText(strPullToRefresh);
                }
                break;

            case STATE_REFRESHING:
                // The row animates to mHeaderHeight and stays open until notifyRefreshComplete.
                updateViewHeight(mRefreshStateView, mHeaderHeight, true);
                mProgressLoading.setVisibility(View.VISIBLE);
                mImageArrow.clearAnimation();
                mImageArrow.setVisibility(View.GONE);
                mTextState.setText(R.string.str_refreshing);
                break;

            case STATE_IDLE:
                // An animated collapse; the row becomes GONE once its height reaches 0.
                updateViewHeight(mRefreshStateView, 0, true);
                mProgressLoading.setVisibility(View.GONE);
                mImageArrow.clearAnimation();
                mImageArrow.setImageResource(R.drawable.ic_pull_arrow);
                mTextState.setText(strPullToRefresh);
                break;

            default:
                break;
        }
    }

    final int getPullState() {
        return mState;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
        // Registering a listener also enables pull gestures; a later setRefreshEnable(false) turns
        // off the gestures but keeps the listener.
        setRefreshEnable(true);
    }

    /**
     * 设置是否可刷新状态
     */
    public void setRefreshEnable(boolean enable) {
        // Does not change the current state; a refresh already in progress still needs
        // notifyRefreshComplete.
        mIsRefreshable = enable;
    }

    /**
     * 通知刷新完成
     */
    public void notifyRefreshComplete() {
        // Forces idle from any state and collapses the row with animation.
        mState = STATE_IDLE;
        updateHeaderViewByState();
    }

    /**
     * 调用OnRefreshListener回调方法，实现刷新
     */
    private void onRefresh() {
        // With no listener, the refreshing state is still shown but nothing is called.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    /**
     * 执行Listview的刷新操作
     */
    public void performRefresh() {
        // Skips both the mIsRefreshable check and the top check, so it works even while gestures
        // are disabled.
        mState = STATE_REFRESHING;
        updateHeaderViewByState();
        onRefresh();
    }

    /**
     * Animates only when smooth is set and the first visible item is 0 or less; otherwise the
     * height is applied at once.
     */
    private void updateViewHeight(final View view, int height, boolean smooth) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Stops any earlier height animation so it cannot overwrite this height.
        if (mHeightRunnable != null) {
            mHandlerInternal.removeCallbacks(mHeightRunnable);
            mHeightRunnable = null;
        }
        // Starts from the measured height rather than lp.height, so an interrupted animation
        // continues from where the row actually is.
        int startHeight = view.getHeight();
        if (smooth && mFirstItemIndex <= 0) {
            final IntAnimator anim = new IntAnimator(200, startHeight, height);
            anim.start();
            // Each frame sets the shared LayoutParams from anim.step() and posts itself again
            // until the animator finishes.
            mHandlerInternal.post(mHeightRunnable = new Runnable() {
                @Override
                public void run() {
                    lp.height = anim.step();
                    view.setLayoutParams(lp);
                    hideViewIfNoHeight(view, lp.height);
                    if (!anim.isFinished()) {
                        mHandlerInternal.post(this);
                    }
                }
            });
        } else {
            lp.height = height;
            view.setLayoutParams(lp);
            hideViewIfNoHeight(view, height);
        }
    }

    private void hideViewIfNoHeight(View view, int height) {
        // A height of zero or less hides the row, so a collapsed header takes no space.
        if (height <= 0) {
            view.setVisibility(GONE);
        } else {
            view.setVisibility(VISIBLE);
        }
    }

    /**
     * The implementer must call notifyRefreshComplete when done, or the row stays open in the
     * refreshing state.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Interpolates an int from start to target by elapsed wall-clock time, with quadratic ease-in.
     */
    private static class IntAnimator {

        private int mDuration;
        private boolean mIsFinished = false;

        private int mStartValue;
        private int mTargetValue;
        private int mDifference;
        private long mTimeStart;

        IntAnimator(int duration, int startValue, int targetValue) {
            mDuration = duration;
            mStartValue = startValue;
            mTargetValue = targetValue;
            // The difference is negative when the value shrinks, such as on a collapse.
            mDifference = mTargetValue - mStartValue;
        }

        int step() {
            // A start time of 0 means start() was never called.
            if (0 == mTimeStart)
                throw new IllegalStateException("start not be called!");
            float fraction = accelerate(progress());
            // For example, going from 0 to 180 over 200 ms, at 100 ms the progress is 0.5, the
            // eased value is 0.25, and the result is 45.
            return Math.round(mStartValue + mDifference * fraction);
        }

        boolean isFinished() {
            return mIsFinished;
        }

        public void start() {
            mTimeStart = System.currentTimeMillis();
        }

        private float progress() {
            // Once elapsed time passes the duration, the value is clamped to 1 and the animator is
            // marked finished, so the last step returns the target exactly.
            float value = (float) (System.currentTimeMillis() - mTimeStart) / mDuration;
            if (value > 1) {
                value = 1;
                mIsFinished = true;
            }
            return value;
        }

        private float accelerate(float input) {
            return input * input;
        }
    }
}
