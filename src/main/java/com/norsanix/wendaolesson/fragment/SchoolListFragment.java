/*
 * Shows a paged list of producers in one of two modes. The first mode is recommended schools,
 * fetched through Parser.parseGetGoodSchool. The second is the teachers of one school id, parsed
 * from the JSON string Parser.parseTeacher returns. The PagerListView drives loading: onLoadMore
 * is called with an offset and a page size, and onLoadComplete hands the accumulated list to
 * SchoolAdapter or shows the empty view instead. The mode and id come from arguments, saved state
 * or setTypeData, and tapping a row opens SchoolActivity with that row's producer id.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.Producer;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.views.HeaderGridAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolListFragment extends AbsListFragment{
	/**
	 * Bundle keys shared by the arguments written in setTypeData and the state written in
	 * onSaveInstanceState, both read back in onViewCreated.
	 */
	private static final String KEY_SCHOOL = "school";
	private static final String KEY_TYPE = "type";

	Context mActivity;
	SchoolAdapter mAdapter;
	PagerListView mListView;
	LinearLayout mEmptyView;
	String mSchoolId = "";
	/**
	 * Picks the branch in onLoadMore, and stays on the school list until arguments or saved state
	 * say otherwise.
	 */
	int mType = TYPE_GOOD_SCHOOL;

	/**
	 * Values for mType; any value other than TYPE_GOOD_SCHOOL takes the teacher branch of
	 * onLoadMore.
	 */
	public static final int TYPE_TEACHER_LIST = 0;
	public static final int TYPE_GOOD_SCHOOL = 1;


	/**
	 * Activity创建时会调用这里的onAttach方法，这里将Activity的实例传入：
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		mActivity = (Activity)activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the current mode and id, which can differ from the arguments when setTypeData ran
		// after the fragment was added.
		outState.putInt(KEY_TYPE, mType);
		outState.putString(KEY_SCHOOL, mSchoolId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 定义这个Fragment在创建时提供它的UI布局，一般都这样用。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return LayoutInflater.from(mActivity).inflate(R.layout.fragment_course_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Bundle bundle = getArguments();
		// Arguments are read first and saved state second, so after recreation the saved values
		// override the arguments.
		if (bundle != null) {
			mSchoolId = bundle.getString(KEY_SCHOOL);
			mType = bundle.getInt(KEY_TYPE);
		}
		if(savedInstanceState != null ){
			mSchoolId = savedInstanceState.getString(KEY_SCHOOL);
			mType = savedInstanceState.getInt(KEY_TYPE);
		}
		mAdapter = new SchoolAdapter(mActivity);
		mListView = (PagerListView) getListView();
		setListAdapter(mAdapter);
		mEmptyView = (LinearLayout)view.findViewById(R.id.layout_empty_view);
		// The empty view doubles as a retry button, and tapping it reruns the load.
		mEmptyView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				mListView.performRefresh();
			}
		});
		initListPagerListener();
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent todetail = new Intent(mActivity, SchoolActivity.class);
				// The clicked position indexes straight into the adapter's current list, so rows
				// are taken to map one-to-one onto list positions.
				todetail.putExtra("producer_id",mAdapter.getData().get(position).mProducerId);
				todetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(todetail);
			}
		});
		mListView.performRefresh();
	}

	private void initListPagerListener(){
		mListView.setPagerListEventListener(new PagerListView.OnPagerListEventListener() {

			// Rows accumulated across pages for the current mode; a first-page load (offset 1)
			// starts it over, and onLoadComplete hands it to the adapter.
			List<Producer> mList;

			@Override
			public int onLoadMore(int currentOffset, int expectPageSize, ErrorHandler error) {
				// Returns how many rows this page produced: 0 when the request yields nothing, the
				// code is not 0, or the body fails to parse.
				int perPage = 0;
				if (mType == TYPE_GOOD_SCHOOL) {
					List<Producer> list = Parser.parseGetGoodSchool(currentOffset, expectPageSize,
							Global.getInstance().getToken());
					// Offset 1 is a fresh first page. For example, with a page size of 10, offset
					// 1 gives the first 10 rows and a later offset appends the next batch to them.
					// A null page at a later offset leaves the earlier rows as they were.
					if(mList == null || currentOffset == 1){
						mList = list;
					} else {
						if(list != null)
							mList.addAll(list);
					}
					perPage = list == null ? 0 : list.size();
				} else { //请求老师列表
					if (mList == null) {
						mList = new ArrayList<>();
					}
					// The teacher request passes the school id and a fixed 1 along with the offset
					// and page size, and returns a raw JSON string.
					String result = Parser.parseTeacher(Global.getInstance().getToken(),
							mSchoolId, 1, currentOffset, expectPageSize);
					Logger.i("zxxtag", "schoollist result:"+result);
					// Teachers are appended page by page into a copy, so the rows the adapter shows
					// stay untouched here, and only the first page starts from no earlier rows.
					mList = currentOffset == 1 ? new ArrayList<Producer>() : new ArrayList<Producer>(mList);
					try {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						// Only code 0 yields rows, and any other code appends nothing and returns
						// 0.
						if(code == 0){
							JSONArray array = json.getJSONArray("data");
							perPage = array.length();
							for(int i=0;i<array.length();i++){
								Producer producer = Producer.fromJSON(array.getJSONObject(i));
								mList.add(producer);
								Logger.i("zxxtag","i="+i+" mlist size:"+mList.size());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return perPage;
			}

			@Override
			public void onLoadComplete() {
				// A null or empty result hides the list and shows the empty view, and the adapter
				// keeps whatever data it had before.
				if(mList != null && mList.size()>0) {
					mAdapter.setData(mList);
					mListView.setVisibility(View.VISIBLE);
					mEmptyView.setVisibility(View.GONE);
				} else {
					mListView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void setTypeData(int type, String teacherID){
		if(isAdded()){
			//如果Fragment已经加到父Activity里了，这里让重新请求老师或者音乐学校列表
			mAdapter.setData(null);
			mAdapter.notifyDataSetChanged();
			mSchoolId  = teacherID;
			mType = type;
			// The pager is reset before performRefresh so that the new mode's load starts over
			// rather than continuing the old mode's paging.
			mListView.reset();
			mListView.performRefresh();
		} else {
			//如果尚未加到Activity里，只保存状态，等有Activity后处理
			Bundle bundle = getArguments();
			if (bundle == null) {
				bundle = new Bundle();
			}

			// Stored under the same keys onViewCreated reads, so the values take effect once the
			// view is created.
			bundle.putString(KEY_SCHOOL, teacherID);
			bundle.putInt(KEY_TYPE, type);
			setArguments(bundle);
		}
	}

	/**
	 * Renders Producer rows from whatever list setData last gave it; null is allowed and counts as
	 * zero rows.
	 */
	class SchoolAdapter extends HeaderGridAdapter {
		List<Producer> mListData = new ArrayList<Producer>();

		SchoolAdapter(Context context) {
			super(context);

		}

		public void setData(List<Producer> list) {
			this.mListData = list;
			notifyDataSetChanged();
		}

		public List<Producer> getData() {
			return mListData==null?null:mListData;
		}


		@Override
		protected View createView(int position, View convertView) {
			ViewHolder viewHolder = new ViewHolder();
			// Views are looked up once per inflated row and cached in a ViewHolder tag, so a
			// recycled row skips findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_school_list, null);
				viewHolder.mImgSchool = (ImageView) convertView.findViewById(R.id.img_item_school);
				viewHolder.mTvSchoolName = (TextView) convertView.findViewById(R.id.tv_item_school_name);
				viewHolder.mTvSchoolClassCount = (TextView) convertView.findViewById(R.id.tv_item_lesson_count);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final Producer data = mListData.get(position);
			String name = getString(R.string.str_exception);
			if (Producer.REGISTER_ORGANIZATION == data.mRegisterFlag) {
				name = getString(R.string.str_organization);
			} else if (data.mRegisterFlag == Producer.REGISTER_PERSONAL) {
				name = getString(R.string.str_personal);
			}
			viewHolder.mTvSchoolName.setText(data.mName);
			// The producer's course count fills the placeholder in the str_publish_course_count
			// format.
			viewHolder.mTvSchoolClassCount.setText(String.format(getString(R.string.str_publish_course_count), data.mCourseCount));
			// The logo URL is the server logo base with the producer's avatar id appended, and
			// skipMemoryCache makes Glide bypass its memory cache for this image.
			Glide.with(mActivity)
					.load(ServerInfo.sSchoolLogoBase + data.mAvatarId)
					.placeholder(R.drawable.course_default_square)
					.crossFade()
					.skipMemoryCache(true)
					.into(viewHolder.mImgSchool);
			return convertView;
		}

		class ViewHolder {
			ImageView mImgSchool;
			TextView mTvSchoolName;
			TextView mTvSchoolClassCount;
		}

		@Override
		protected int getItemCount() {
			return mListData == null ? 0 : mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData == null ? null : mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are only positions, so they do not stay stable when the list changes.
			return position;
		}
	}

}
