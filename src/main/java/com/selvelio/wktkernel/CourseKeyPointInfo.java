/*
 * Holds the key points of a course in a native list reached through the handle inherited from
 * DirectoryItem, which also manages the reference count. Key points can be created at a given
 * time, looked up by index or by time and index, and appended. They can be removed by item, by
 * time, or all at once. A status code of 0 becomes true.
 */
package com.selvelio.wktkernel;

public class CourseKeyPointInfo extends DirectoryItem {

	public CourseKeyPointInfo(int ref, boolean msgAddRef) {
		super(ref, msgAddRef);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public int getCount() {
		return count(ref);
	}
	
	public CourseKeyPoint CreateQuestionKeyPoint(int time) {
		int item_ref = CreateQuestionItem(ref, time);
		// A newly created key point is wrapped with false. getKeyPoint and
		// getKeyPointOfTimeByIndex pass true, so that wrapper adds its own reference before
		// finalize releases it.
		return 0 != item_ref ? (new CourseKeyPoint(item_ref, false)) : null;
	}
	
	public CourseKeyPoint getKeyPoint(int index) {
		int item_ref = item(ref, index);
		return 0 != item_ref ? (new CourseKeyPoint(item_ref, true)) : null;
	}
	
	public boolean Append(CourseKeyPoint ckp) {
		boolean ok = false;
		// A null key point returns false without a native call; RemoveByKeyPoint behaves the same
		// way.
		if (ckp != null) {
			int ret = Append(ref, ckp.getRef());
			ok = 0 == ret;
		}
		return ok;
	}
	
	public boolean RemoveByKeyPoint(CourseKeyPoint ckp) {
		boolean ok = false;
		if (ckp != null) {
			int ret = RemoveByItem(ref, ckp.getRef());
			ok = 0 == ret;
		}
		return ok;
	}
	
	public void RemoveAll() {
		RemoveAll(ref);
	}
	
	public boolean RemoveByTime(int time) {
		int ret = RemoveByTime(ref, time);
		return 0 == ret;
	}
	
	public int getKeyPointCountOfTime(int time) {
		return GetItemCountOfTime(ref, time);
	}
	
	public CourseKeyPoint getKeyPointOfTimeByIndex(int time, int index) {
		int item_ref = GetItemOfTimeByIndex(ref, time, index);
		return 0 != item_ref ? (new CourseKeyPoint(item_ref, true)) : null;
	}
	
	public boolean IsQuestionExist(String guid)
	{
		return IsQuestionExist(ref, guid);
	}

	private native int count(int ref);
	private native int item(int ref, int index);
	private native int CreateQuestionItem(int ref, int time);
	private native int Append(int ref, int ckp_ref);
	private native int RemoveByItem(int ref, int item_ref);
	private native int RemoveAll(int ref);
	private native int RemoveByTime(int ref, int time);
	private native int GetItemCountOfTime(int ref, int time);
	private native int GetItemOfTimeByIndex(int ref, int time, int index);
	private native boolean IsQuestionExist(int ref,String question_bank_item_guid);
}
