/*
 * Java handle for a native question store, with every operation forwarded through one
 * QuestionManagerBridger and int statuses turned into booleans, where 0 means success. A store is
 * created by the no-argument constructor and then given a base path and a maximum count through
 * Init. Questions are found, listed, created, appended and removed by native handle; lookups wrap
 * a nonzero handle in a Question and return null for zero. A second manager linked with
 * set_associate_question_manager lets MoveQuestionFromAssociateQuestionManager pull a question in
 * by guid, and store events reach a listener through the bridger's Handler.
 */
package com.selvelio.wktkernel;

public class QuestionManager {
	
	private QuestionManagerBridger bridger = new QuestionManagerBridger();
	
	private int ref;
	
	public int getRef() {
		return this.ref;
	}
	
	public QuestionManager() {
		this.ref = bridger.Attach();
	}
	
	/**
	 * Adopts an existing handle without calling Attach, as QuestionDownloadTask.getQuestionManager
	 * does; finalize treats it like any other nonzero handle.
	 */
	public QuestionManager(int ref) {
		this.ref = ref;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(this.ref != 0) {
			bridger.Detach(this.ref);
		}
	}
	
	public boolean Init(String path, int max_count) {
		int ret = bridger.Init(this.ref, path, max_count);
		
		return (0 == ret);
	}
	
	public Question Find(String guid) {
		int question_ref = bridger.Find(this.ref, guid);
		Question question = null;
		if(question_ref != 0) {
			// Find and getQuestion pass true to the Question constructor, whereas CreateQuestion
			// passes false.
			question = new Question(question_ref, true);
		}
		
		return question;
	}
	
	public boolean RemoveAll() {
		int ret = bridger.RemoveAll(this.ref);
		
		return(0 == ret);
	}
	
	public boolean Clean() {
		int ret = bridger.Clean(this.ref);
		
		return(0 == ret);
	}
	
	public int count() {
		return bridger.count(this.ref);
	}
	
	public Question getQuestion(int index) {
		int question_ref = bridger.question(this.ref, index);
		Question question = null;
		if(question_ref != 0) {
			question = new Question(question_ref, true);
		}
		
		return question;
	}
	
	public Question CreateQuestion(String guid) {
		int question_ref = bridger.CreateQuestion(this.ref, guid);
		Question question = null;
		if(question_ref != 0) {
			question = new Question(question_ref, false);
		}
		
		return question;
	}
	
	public boolean Append(Question question) {
		boolean ret = false;
		// A null question gives false without any native call.
		if(question != null) {
			int ret_err = bridger.Append(this.ref, question.getRef());
			if(0 == ret_err) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	public boolean Remove(Question question) {
		boolean ret = false;
		if(question != null) {
			int ret_err = bridger.Remove(this.ref, question.getRef());
			if(0 == ret_err) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	//-----------监听----------------
	public interface QuestionManagerListener {
		public void OnQuestionAppended(Question question);
		public void OnQuestionRemoved(Question question);
		public void OnAllQuestionRemoved();
	}
	
	public void setListener(QuestionManagerListener listener) {
		this.bridger.setListener(listener);
	}
	
	public boolean Search(QuestionManager searched, String like) {
		boolean ret_bool = false;
		// A null target manager or null search text gives false without searching.
		if(searched != null && like != null) {
			int ret = bridger.Search(this.ref, searched.getRef(), like);
			if(0 == ret) {
				ret_bool = true;
			}
		}
		
		return ret_bool;
	}
	
	//关联QuestionManager
	public boolean set_associate_question_manager(QuestionManager questionManager) {
		// A null argument throws NullPointerException, because getRef is called on it before any
		// native call.
		int ret = bridger.set_associate_question_manager(this.ref, questionManager.getRef());
		
		return (0 == ret);
	}
	//从关联的QuestionManager中移动指定的question到本地
	public boolean MoveQuestionFromAssociateQuestionManager(String guid) {
		int ret = bridger.MoveQuestionFromAssociateQuestionManager(this.ref, guid);
		
		return (0 == ret);
	}
}
