/*
 * Holds a course's rating summary: whether the user rated it, the average, the user's own rating,
 * the rating count, label strings and raw comment objects. The constructor starts everything at
 * false, zero or empty, so a failed parse still yields usable defaults. fromJson fills the summary
 * from one JSON object. It catches failures in the label and comment arrays on their own, so a
 * missing array does not stop the remaining fields.
 */
package com.norsanix.wendaolesson.model;

import com.norsanix.wendaolesson.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseComment {

	private boolean mIsRated;
	private float mAverageRate;
	private float mUserRate;
	private int mRateCount;
	private List mListLabel;
	private List mListComment;

	public CourseComment() {
		mIsRated = false;
		mAverageRate = 0f;
		mUserRate = 0f;
		mRateCount = 0;
		mListLabel = new ArrayList();
		mListComment = new ArrayList();

	}

	/**
	 * A missing "is_evaluate" or "avgs" skips everything after it, including the count and the
	 * user rating. The user's rating is read from my_evaluate.my_star as text and parsed to a
	 * float, but only when is_evaluate is nonzero. A non-numeric my_star raises
	 * NumberFormatException, which the JSONException handler does not catch.
	 */
	public static CourseComment fromJson(JSONObject data) {
		CourseComment comment = new CourseComment();
		try {
			comment.setRated(data.getInt("is_evaluate"));
			comment.setAverageRate((float) data.getDouble("avgs"));

			try {
				comment.setListlabel(data.getJSONArray("lables_list"));
			} catch (Exception e) {
				Logger.e(Thread.currentThread().getStackTrace()[2]
						.getClassName(), e.toString());
			}
			try {
				comment.setListComment(data.getJSONArray("evaluate_list"));
			} catch (Exception e) {
				Logger.e(Thread.currentThread().getStackTrace()[2]
						.getClassName(), e.toString());
			}
			comment.setRateCount(data.getInt("tatol"));
			if (data.getInt("is_evaluate") != 0) {
				comment.setUserRate(Float.parseFloat(data.getJSONObject(
						"my_evaluate").getString("my_star")));

			} else {
				comment.setUserRate(0f);
			}
		} catch (JSONException e) {
			Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(),
					e.toString());
		}
		return comment;
	}

	public float getUserRate() {
		return mUserRate;
	}

	public void setUserRate(float userRate) {
		this.mUserRate = userRate;
	}

	public boolean isRated() {
		return mIsRated;
	}

	/**
	 * Any nonzero value counts as rated.
	 */
	public void setRated(int i) {
		this.mIsRated = (i != 0);
	}

	public float getAverageRate() {
		return mAverageRate;
	}

	public void setAverageRate(float averageRate) {
		this.mAverageRate = averageRate;
	}

	public int getRateCount() {
		return mRateCount;
	}

	public void setRateCount(int rateCount) {
		this.mRateCount = rateCount;
	}

	public List getListlabel() {
		return mListLabel;
	}

	/**
	 * Each entry becomes "name(count)", so name "Clear" with count "5" gives "Clear(5)". Entries
	 * with an empty name are dropped, and an entry that fails to parse is skipped while the rest
	 * are kept. The old list is replaced only after the loop finishes.
	 */
	public void setListlabel(JSONArray labelArray) {
		List listLabel = new ArrayList();
		for (int i = 0; i < labelArray.length(); i++) {
			try {
				String labelName = labelArray.getJSONObject(i).getString(
						"lables_name");
				if (!"".equals(labelName))
					listLabel
							.add(labelName
									+ "(" + labelArray.getJSONObject(i).getString(
											"count") + ")");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mListLabel = listLabel;
	}

	public List getListComment() {
		return mListComment;
	}

	/**
	 * Keeps each entry as its raw JSONObject, skipping any entry that is not an object.
	 */
	public void setListComment(JSONArray commentArray) {
		List listComment = new ArrayList();
		for (int i = 0; i < commentArray.length(); i++) {
			try {
				listComment.add(commentArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mListComment = listComment;
	}
}
