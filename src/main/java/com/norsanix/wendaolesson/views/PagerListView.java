/*
 * Adds paging to the header grid: a footer acts as a load-more button, and a pull refresh restarts
 * from the first page. A load runs the listener's onLoadMore for the next page as a task, then
 * calls onLoadComplete and notifyRefreshComplete. A full page returns to idle, a short page marks
 * the list finished and removes the footer, and a failure rolls the page back. mState keeps loads
 * from overlapping, and a footer dropped by removeFooter is re-added on the next state change.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pager listview
 * 
 */
public class PagerListView extends HeaderGridView {
	/** 第一页序号 */
	public static final int FIRST_PAGE_INDEX = 1;

	/** 加载器状态 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = 1;
	/**
	 * IDLE allows a load, LOADING blocks new ones, FINISHED follows a page shorter than
	 * mPageCount.
	 */
	private static final int STATE_FINISHED = 2;
	/** 加载器状态，默认空闲 */
	private int mState = STATE_IDLE;
	/** 当前页面 */
	private int mPage = 0;
	/** 加载器是否启用 */
	private boolean mIsLoaderEnabled = true;
	/** 是否重新显示底部loader */
	private boolean mIsShowFootViewAgain = false;

	/**
	 * 分页数量
	 * 
	 * @hide
	 */
	private int mPageCount = 20;

	private OnPagerListEventListener mListener = null;
	private final FooterHelper mFooterHelper = new FooterHelper();
	/**
	 * Static and single-threaded, so loads from every PagerListView instance run one after
	 * another.
	 */
	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(1);
	private AsyncTask<Void, Void, Integer> mLoader = null;
	private View mFooterView = null;

	/** 页面加载时要调用的回调接口 */
	public interface OnPagerListEventListener {
		/**
		 * 分页加载调用
		 * 
		 * @param page
		 *            当前加载页码
		 * @param pageCount
		 *            每页数量
		 * @param error
		 *            返回错误内容载体
		 * @return 当前页面加载数量
		 */
		int onLoadMore(int page, int pageCount, ErrorHandler error);

		/** 加载完毕 */
		void onLoadComplete();
	}

	private static class FooterHelper {
		TextView mStateText;
		View mProgressLayout;
	}

	/** @param context 上下文 */
	public PagerListView(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * @param context 上下文
	 * @param attrs 属性集
	 */
	public PagerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * 设置页面数量
	 * 
	 * @param pageCount
	 */
	public void setPageCount(int pageCount) {
		mPageCount = pageCount;
	}

	/**
	 * 初始化列表视图脚部
	 * 
	 * @param context
	 */
	@SuppressLint("InflateParams")
	private void initialize(Context context) {
		if (Utils.isTablet(context)) {
			setDividerHeight(0);
		}
		// Called from the constructors while the flag still holds its initial true, so the footer
		// and refresh listener are installed.
		if (mIsLoaderEnabled) {
			LayoutInflater inflater = LayoutInflater.from(context);
			mFooterView = inflater.inflate(R.layout.loader_list_footer, null);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Footer taps are ignored while a pull refresh is in progress.
					if (getPullState() == PullListView.STATE_IDLE) {
						internalLoadData();
					}
				}
			});

			mFooterHelper.mStateText = (TextView) mFooterView
					.findViewById(R.id.tv_load_state);
			mFooterHelper.mProgressLayout = mFooterView
					.findViewById(R.id.layout_load_more);
			addFooterView(mFooterView, null, false);
			super.setOnRefreshListener(new PullListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					reset();
					internalLoadData();
				}
			});
			setLoaderState(STATE_IDLE);
		}
	}

	/**
	 * 制定是否显示底部脚
	 * 
	 * @param isNeed
	 *            false 不需要加载
	 */
	public void setFooterNeeded(boolean isNeed) {
		if (!isNeed) {
			removeFooter();
		} else {
			// Visibility alone does not re-add a removed footer; the next setLoaderState call
			// does.
			mFooterView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setEmptyView(View emptyView) {
		super.setEmptyView(emptyView);
	}

	/** 内部加载数据 */
	private void internalLoadData() {
		// Calls are no-ops until the running load ends. The page is incremented first, so after
		// reset the first request is page 1.
		if (mListener != null && mState == STATE_IDLE) {
			setLoaderState(STATE_LOADING);
			mPage++;
			mLoader = new AsyncTask<Void, Void, Integer>() {
				final ErrorHandler mError = new ErrorHandler();

				@Override
				protected Integer doInBackground(Void params) {
					return mListener.onLoadMore(mPage, mPageCount, mError);
				}

				@Override
				protected void onPostExecute(Integer results) {
					super.onPostExecute(results);
					mListener.onLoadComplete();
					notifyRefreshComplete();
					if (mError.success()) {
						// With mPageCount 20, a result of 20 leaves the loader idle for another
						// page, while 7 marks it finished.
						if (results == mPageCount) {
							setLoaderState(STATE_IDLE);
						} else {
							setLoaderState(STATE_FINISHED);
						}
					} else {
						// Undoes the increment so the next attempt asks for the same page.
						mPage--;
						setLoaderState(STATE_IDLE);
					}
				}
			};
			mLoader.execute(mExecutor, null);
		}
	}

	/**
	 * 改变加载器状态
	 * 
	 * @param state
	 *            加载器状态
	 */
	private void setLoaderState(int state) {
		if (mIsShowFootViewAgain) {
			addFooterView(mFooterView);
			mIsShowFootViewAgain = false;
		}
		mState = state;
		switch (mState) {
		case STATE_IDLE:
			mFooterHelper.mStateText.setVisibility(View.VISIBLE);
			mFooterHelper.mProgressLayout.setVisibility(View.GONE);
			mFooterHelper.mStateText.setText(R.string.str_click_2_load_more);
			mFooterView.setClickable(true);
			break;
		case STATE_LOADING:
			// During a pull refresh the progress layout is not shown; only the state text changes.
			if (getPullState() != PullListView.STATE_REFRESHING) {
				mFooterHelper.mStateText.setVisibility(View.GONE);
				mFooterHelper.mProgressLayout.setVisibility(View.VISIBLE);
				mFooterView.setClickable(false);
				break;
			}
			mFooterHelper.mStateText.setText(R.string.str_cannot_to_load_more);
			break;
		case STATE_FINISHED:
			removeFooter();
			break;
		default:
			removeFooter();
			break;
		}
	}

	/** 取消加载 */
	private void cancelLoading() {
		if (mLoader != null) {
			if (mLoader.getStatus() == AsyncTask.Status.RUNNING) {
				// Cancels only a running task; reset sets mState afterwards.
				mLoader.cancel(true);
			}
		}
	}

	/** 重置页面 */
	public void reset() {
		// removeFooter raises mIsShowFootViewAgain, so the IDLE state below re-adds the footer
		// with its load prompt.
		removeFooter();
		cancelLoading();
		mPage = 0;
		setLoaderState(STATE_IDLE);
	}

	/** 页面点击，执行点击事件 */
	public void performLoadPage() {
		if (mFooterView != null && mIsLoaderEnabled) {
			// Clicks the footer silently, so the same checks as a user tap apply.
			mFooterView.setSoundEffectsEnabled(false);
			mFooterView.performClick();
			mFooterView.setSoundEffectsEnabled(true);
		}
	}

	/* 移除footer */
	private void removeFooter() {
		if (mFooterView != null) {
			// 底部footer被移除，需要重新显示
			mIsShowFootViewAgain = true;
			removeFooterView(mFooterView);
		}
	}

	/**
	 * 允许加载器
	 * 
	 * @param enabled
	 *            表示允许点击加载
	 */
	public void setLoaderEnabled(boolean enabled) {
		mIsLoaderEnabled = enabled;
		// Removes the footer only once an adapter is set; otherwise setAdapter removes it.
		if (mFooterView != null && !enabled && getAdapter() != null) {
			removeFooterView(mFooterView);
		}
	}

	/**
	 * 设置列表的视图绑定器
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null && mFooterView != null && !mIsLoaderEnabled
				&& getAdapter() != null) {
			try {
				removeFooterView(mFooterView);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/** 设置分页加载的监听事件 */
	public void setPagerListEventListener(OnPagerListEventListener l) {
		// Turns the flag back on but does not re-add a footer that setLoaderEnabled removed.
		setLoaderEnabled(true);
		mListener = l;
	}
}
