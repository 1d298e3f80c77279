/*
 * Native entry points behind Questions, each taking the list handle first. The int results are
 * either a handle, where 0 means none, or a status, where 0 means success, as the Questions
 * methods read them.
 */
package com.selvelio.wktkernel;

public class QuestionsBridger {
	
	public native int version(int ref);
	
	public native int count(int ref);
	
	public native int question(int ref, int index);
	//本地新建
	public native int CreateQuestion(int ref);
	
	public native int Append(int ref, int question_ref);
	
	public native int Remove(int ref, int question_ref);
	
	public native int RemoveAt(int ref, int index);
	
	public native int AppendByGuid(int ref, String question_guid);
	
	public native void Detach(int ref);
	
	public native int Find(int ref, String question_guid);
	
	public native int RemoveAll(int ref);
	
	public native int Save(int ref);
	
	public native int MoveByIndex(int ref, int from, int to);
	
	public native int AppendFromCloud(int ref, int question_base_info);
	
	public native int question_base_info(int ref, int index);
}
