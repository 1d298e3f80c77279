/*
 * Java wrapper around a native ordered question list whose handle the caller supplies; every call
 * goes through a QuestionsBridger, and int statuses become booleans, where 0 means success.
 * Questions can be created locally and appended, added by guid, or added from a cloud base-info
 * record. They can also be reordered, removed by object or index, or cleared. Lookups return null
 * for a zero handle, and finalize detaches a nonzero handle.
 */
package com.selvelio.wktkernel;

public class Questions {
	
	private QuestionsBridger bridger;
	
	private int ref;
	
	public Questions(int ref) {
		this.bridger = new QuestionsBridger();
		this.ref = ref;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(this.ref != 0) {
			this.bridger.Detach(this.ref);
		}
	}
	
	public int getVersion() {
		int ver = this.bridger.version(this.ref);
		
		return ver;
	}
	
	public int getCount() {
		int count = this.bridger.count(this.ref);
		
		return count;
	}
	
	public Question getQuestion(int index) {
		int q_ref = this.bridger.question(this.ref, index);
		Question q = null;
		if(q_ref != 0) {
			q = new Question(q_ref, true);
		}
		
		return q;
	}
	
	public Question CreateQuestion() {
		int q_ref = this.bridger.CreateQuestion(this.ref);
		Question q = null;
		if(q_ref != 0) {
			q = new Question(q_ref, false);
		}
		
		return q;
	}
	
	//本地创建Question，再添加到Questions
	public boolean Append(Question q) {
		boolean z = false;
		if(q != null) {
			int ret = this.bridger.Append(this.ref, q.getRef());
			if(0 == ret) {
				z = true;
			}
		}
		
		return z;
	}
	
	public boolean Remove(Question q) {
		boolean z = false;
		if(q != null) {
			int ret = this.bridger.Remove(this.ref, q.getRef());
			if(0 == ret) {
				z = true;
			}
		}
		
		return z;
	}
	
	public boolean RemoveAt(int index) {
		int ret = this.bridger.RemoveAt(this.ref, index);
		
		return(0 == ret);
	}
	
	public boolean AppendByGuid(String guid) {
		int ret = this.bridger.AppendByGuid(this.ref, guid);
		
		return (0 == ret);
	}
	
	public Question Find(String guid) {
		int qs_ref = this.bridger.Find(this.ref, guid);
		// Same null-for-zero rule as getQuestion, written as a single conditional.
		return ((qs_ref == 0) ? null : (new Question(qs_ref, true)));
	}
	
	public boolean RemoveAll() {
		int ret = this.bridger.RemoveAll(this.ref);
		
		return (0 == ret);
	}
	
	public boolean MoveByIndex(int from, int to) {
		// from and to go straight to native code; Java does no range check.
		int ret = this.bridger.MoveByIndex(this.ref, from, to);
		
		return (0 == ret);
	}
	
	//从远端创建Question
	public boolean AppendFromCloud(QuestionBaseInfo baseInfo) {
		// Passes the base info's native handle, so either a QuestionBaseInfo from
		// getQuestionBaseInfo or a new one filled with SetInfo can be used.
		int ret = this.bridger.AppendFromCloud(this.ref, baseInfo.getRef());
		
		return (0 == ret);
	}
	
	//不是完全获取Question，只有基础信息
	public QuestionBaseInfo getQuestionBaseInfo(int index) {
		// Unlike the other lookups, this wraps the handle even when it is zero; the
		// QuestionBaseInfo constructor then asks native code to fill its fields from that handle.
		int baseInfoRef = this.bridger.question_base_info(this.ref, index);
		QuestionBaseInfo baseInfo = new QuestionBaseInfo(baseInfoRef);
		
		return baseInfo;
	}
	
}
