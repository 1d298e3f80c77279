/*
 * Native entry points for the question store, plus the callback path from native code to Java.
 * Native code calls the private On... methods, which wrap any question handle in a Question and
 * post a Message to handler. handleMessage then hands it to whichever listener is set at delivery
 * time, so events handled while no listener is set are dropped. The Handler is built with the
 * no-argument constructor, so it binds to the Looper of the thread that creates this bridger, and
 * listener calls run on that thread.
 */
package com.selvelio.wktkernel;

import android.os.Handler;
import android.os.Message;

//题库类（客户端）
public class QuestionManagerBridger {
	
	QuestionManager.QuestionManagerListener listener = null;
	
	/**
	 * Message codes shared by the On... posting methods and handleMessage; each value must stay
	 * distinct for the switch to route correctly.
	 */
	final int kMessageQuestionAppended = 1; 
	final int kMessageQuestionRemoved = 2; 
	final int kMessageAllQuestionRemoved = 3; 

	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// The listener is read when the message is handled, not when it was posted.
        	if(listener != null) {
        		switch (msg.what) {
        		case kMessageQuestionAppended:
        			listener.OnQuestionAppended((Question)msg.obj);
        			break;
        		case kMessageQuestionRemoved:
        			listener.OnQuestionRemoved((Question)msg.obj);
        			break;
        		case kMessageAllQuestionRemoved:
        			listener.OnAllQuestionRemoved();
        			break;
        		default:
        			break;
        		}
        	}
        }
	};
	
	public void setListener(QuestionManager.QuestionManagerListener listner) {
		this.listener = listner;
	}
	
	public QuestionManagerBridger() {
	}
	
	public native int Attach();
	
	public native void Detach(int ref);

	public native int Init(int ref, String basePath, int maxCount);
	
	public native int RemoveAll(int ref);
	
	public native int Clean(int ref);
	
	public native int count(int ref);
	
	public native int question(int ref, int index);
	
	public native int CreateQuestion(int ref, String question_id);
	
	public native int Find(int ref, String guid);
	
	public native int Append(int ref, int question_ref);
	
	public native int Remove(int ref, int question_ref);
	
	//模糊搜索
	public native int Search(int ref, int searched_ref, String like);
	
	//关联QuestionManager
	//关联ref:关联的question_manager的ref
	//        set_associate_question_manager(0)进行关联取消操作
	public native int set_associate_question_manager(int ref, int associate_ref);
	//从关联的QuestionManager中移动指定的question到本地
	public native int MoveQuestionFromAssociateQuestionManager(int ref, String guid);
	
	private void OnQuestionAppended(int question_ref) {
		Message msg = new Message();
		
		msg.what = kMessageQuestionAppended;
		// The Question is built on the calling thread before posting, so the listener receives an
		// already-wrapped object.
		Question question = new Question(question_ref, true);
		msg.obj = question;
		
		handler.sendMessage(msg);
	}
	
	private void OnQuestionRemoved(int question_ref) {
		Message msg = new Message();
		
		msg.what = kMessageQuestionRemoved;
		Question question = new Question(question_ref, true);
		msg.obj = question;
		
		handler.sendMessage(msg);
	}
	
	private void OnAllQuestionRemoved() {
		Message msg = new Message();
		
		// This event carries no object, only the code.
		msg.what = kMessageAllQuestionRemoved;
		
		handler.sendMessage(msg);
	} 
}
