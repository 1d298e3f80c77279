/*
 * Shows a teacher's introduction in a single TextView. setProducer fetches the teacher record
 * through Parser.parseTeacher on a background task. When the response code is 0, it reads
 * data.introduce and puts it into the view through setIntrodution; an exception while parsing
 * shows a toast instead. Text that arrives before onViewCreated finds no view and is dropped.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TeacherIntroductionFragment extends AbsBaseFragment {
	/**
	 * Shared by every instance of this fragment, so requests from all of them run one at a time,
	 * in the order they were submitted.
	 */
	private static final ExecutorService sProducerExecutor = Executors.newSingleThreadExecutor();
	private Activity mActivity;
	private TextView mTvIntroduction;
	private String mProducerID;

	/**
	 * Activity创建时会调用这里的onAttach方法，这里将Activity的实例传入：
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		mActivity = (Activity)activity;
	}

	/**
	 * 定义这个Fragment在创建时提供它的UI布局，一般都这样用。。
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		return LayoutInflater.from(mActivity).inflate(R.layout.fragment_teacher_introduce, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTvIntroduction = (TextView)view.findViewById(R.id.tv_teacher_introduce);
		// Starts blank until a setProducer request fills it.
		mTvIntroduction.setText("");
	}

	/**
	 * Every call starts a new request on a shared single-thread executor. The result is applied in
	 * onPostExecute.
	 */
	public void setProducer(String producerID) {
		mProducerID = producerID;
		new AsyncTask<Void,Void, String>() {
			@Override
			protected String doInBackground(Void params) {
				// Passes 0 in the three trailing positions where the paged teacher list in
				// SchoolListFragment passes 1, an offset and a page size.
				return Parser.parseTeacher(Global.getInstance().getToken(), mProducerID, 0, 0, 0);
			}

			@Override
			protected void onPostExecute(String results) {
				super.onPostExecute(results);
				Logger.i("zxxtag", "Producer result:"+results);
				try {
					JSONObject json = new JSONObject(results);
					int code = json.getInt("code");
					// A non-zero code leaves the text unchanged and shows no toast. Only an
					// exception, such as a missing data or introduce key or an unparsable result,
					// shows the failure toast.
					if(code == 0){
						json = json.getJSONObject("data");
						String introduction = json.getString("introduce");
						setIntrodution(introduction);
					}
				} catch (Exception e) {
					Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_teacher_intro_get_fail));
					e.printStackTrace();
				}
			}
		}.execute(sProducerExecutor, null);
	}


	public void setIntrodution(String introduction){
		if(mTvIntroduction != null){
			mTvIntroduction.setText(introduction);
		}
	}


}
