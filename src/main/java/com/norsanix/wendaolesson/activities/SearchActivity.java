/*
 * Lets the user search courses by keyword, optionally limited to the producer id passed in the
 * launching intent, and shows search history and a hot-keyword list. Typing, the search icon, a
 * hot item and a history item all end in doSearch. doSearch trims the keyword, stores it in the
 * database, reloads the history through loadHistoryData and updateHistoryView, and hands the
 * keyword with the producer id to the embedded course list fragment. The producer id is written to
 * and read back from the saved instance state so it survives recreation.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.fragment.CourseListFragment;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.SearchHistory;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 搜索页面。
 */
public class SearchActivity extends AbsToolbarActivity {

	/** 保存传入的讲师ID。 */
	private String mProducerId;

	private EditText mEdit;
	private LinearLayout mListHistory;
	private ArrayAdapter<String> mAdapterHot;
	private CourseListFragment mFragment;

	private View mHistoryLayout;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate, where it takes precedence over the intent extra.
		outState.putString("producer_id", mProducerId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);
		setTitleBarView(R.layout.action_bar_search);

		// 获取下与传递进来的讲师ID。
		mProducerId = getIntent().getStringExtra("producer_id");
		// A restored state wins over the intent, even when the stored value is null.
		if (savedInstanceState != null) {
			mProducerId = savedInstanceState.getString("producer_id");
		}

		// 加载课程列表Fragment。
		mFragment = CourseListFragment.newInstance(CourseInfo.TYPE_SEARCH);
		// A null keyword is passed first, so the fragment starts with no search term until
		// doSearch supplies one.
		mFragment.setTypeSpecifiedData(null, mProducerId);

		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.content, mFragment).commit();

		mHistoryLayout = findViewById(R.id.layout_history);

		// 查找并设置输入框事件。
		mEdit = (EditText) findViewById(R.id.edit_search);
		// Focus change only fires when focus moves, so the click listener below covers taps on a
		// box that is already focused.
		mEdit.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				mHistoryLayout.setVisibility(View.VISIBLE);
			}
		});
		mEdit.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(final View v) {
				if (mEdit.isFocused()) {
					mHistoryLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		// Every editor action is treated as a search and consumed by returning true.
		mEdit.setOnEditorActionListener((v, actionId, event) -> {
			doSearch(mEdit.getText().toString());
			return true;
		});

		// 查找并设置搜索图标按钮事件。
		findViewById(R.id.image_button_search).setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(final View v) {
				doSearch(mEdit.getText().toString());
			}
		});

		mListHistory = (LinearLayout) findViewById(R.id.list_search_history);
		loadHistoryData();

		final ListView listHot = (ListView) findViewById(R.id.list_search_hot);

		// 临时设置热门搜索无数据。
		mAdapterHot = new ArrayAdapter<>(this, R.layout.list_item_simple_text1, new String[0]);

		listHot.setAdapter(mAdapterHot);
		listHot.setOnItemClickListener((parent, view, position, id) -> {
			final String key = mAdapterHot.getItem(position);
			if (key != null) {
				mEdit.setText(key);
				doSearch(key);
			}
		});

		// Without a connection the hot list stays empty and only a toast is shown.
		if (isNetworkConnected()) {
			final ExecutorService hotExecutor = Executors.newSingleThreadExecutor();
			new AsyncTask<Void, Void, List<String>>() {

				@Override
				protected List<String> doInBackground(final Void p) {
					return Parser.parseHotSearch(ErrorHandler.getDefault());
				}

				@Override
				protected void onPostExecute(final List<String> results) {
					super.onPostExecute(results);

					// A null result keeps the current empty adapter; a non-null one replaces both
					// the field and the list's adapter, so the item click listener reads from the
					// new data.
					if (results != null) {
						mAdapterHot = new ArrayAdapter<>(SearchActivity.this,
							R.layout.list_item_simple_text1, results);
						listHot.setAdapter(mAdapterHot);
					}
				}
			}.execute(hotExecutor, null);
			// shutdown() does not cancel work already submitted; it only stops new submissions so
			// the single thread can end once idle.
			hotExecutor.shutdown();
		} else {
			Utils.toast(getActivity(),
				CourseApplication.getContext().getString(R.string.str_try_again_after_check_network));
		}

		// 查找并设置清空历史记录按钮事件。
		findViewById(R.id.button_clear_history).setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(final View v) {

				// 删除所有搜索记录。
				DbHelper.sharedInstance(SearchActivity.this).clearSearchHistory();

				// 重新加载刷新列表。
				loadHistoryData();
			}
		});
	}

	/**
	 * 加载搜索历史。
	 */
	private void loadHistoryData() {
		// Each call builds its own one-thread executor, so a reload after a search or a clear runs
		// independently of earlier loads.
		final ExecutorService historyExecutor = Executors.newSingleThreadExecutor();
		new AsyncTask<Void, Void, List<SearchHistory>>() {

			@Override
			protected List<SearchHistory> doInBackground(final Void p) {
				return DbHelper.sharedInstance(SearchActivity.this.getApplicationContext())
					.getSearchHistory();
			}

			@Override
			protected void onPostExecute(final List<SearchHistory> results) {
				super.onPostExecute(results);

				updateHistoryView(results);
			}
		}.execute(historyExecutor, null);
		historyExecutor.shutdown();
	}

	/**
	 * 根据传入的历史记录集合刷新视图。
	 *
	 * @param history 传入的历史记录集合。
	 */
	private void updateHistoryView(final List<SearchHistory> history) {
		// Clears first so a reload replaces rather than appends; a null or empty list leaves the
		// history area empty.
		mListHistory.removeAllViews();

		if (history != null && history.size() > 0) {
			for (int i = 0; i < history.size(); i++) {
				final CheckedTextView text = (CheckedTextView) LayoutInflater.from(this)
					.inflate(R.layout.list_item_simple_text1, null);
				// Captured per item so each row's click searches its own keyword.
				final String key = history.get(i).key;
				text.setText(key);

				text.setOnClickListener(new OnSingleClickListener() {

					@Override
					public void onSingleClick(final View v) {
						mEdit.setText(key);
						doSearch(key);
					}
				});
				mListHistory.addView(text);

				// Dividers go only between rows: three entries give five children, namely three
				// texts and two dividers.
				if (i != history.size() - 1) {
					final View view = new View(this);
					view.setBackgroundColor(
						ContextCompat.getColor(
							CourseApplication.getContext(), R.color.color_text_tertiary
						)
					);

					final LinearLayout.LayoutParams lp =
						new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							Utils.getDip(getResources(), 0.7f)
						);
					mListHistory.addView(view, lp);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		getActivity().finish();

		super.onBackPressed();
	}

	/**
	 * 实际搜索请求。
	 */
	private void doSearch(final String key) {
		// Rejects null, empty and whitespace-only input, e.g. "   ", with a toast and no database
		// write.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(key.trim())) {
			Utils.toast(getActivity(),
				CourseApplication.getContext().getString(R.string.str_keywords_cannot_for_empty));
			return;
		}

		final String dest = key.trim();

		// INVISIBLE hides the history but keeps its space in the layout.
		mHistoryLayout.setVisibility(View.INVISIBLE);

		// 记录历史搜索关键字。
		DbHelper.sharedInstance(this).insertSearchHistory(
			new SearchHistory(dest, System.currentTimeMillis())
		);

		// Runs after the insert so the reloaded list includes the new keyword.
		loadHistoryData();

		// 开启搜索请求。
		mFragment.setTypeSpecifiedData(dest, mProducerId);

		final InputMethodManager imm =
			(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard once the search has been handed to the fragment.
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
	}
}
