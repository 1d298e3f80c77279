/*
 * Connects the native course manager to Java. It declares the native entry points and turns course
 * change events into messages on an Android Handler. Each event method wraps the course handle in
 * a Course, sets a message code and sends the message. The listener therefore runs later, on the
 * thread that owns the handler's Looper, not on the thread that raised the event.
 */
package com.selvelio.wktkernel;

import android.os.Handler;
import android.os.Message;

public class CourseManagerBridger {
	CourseManager.CourseManagerListener listener = null;

	Handler handler;
	final int kMessageCourseAppended = 1;
	final int kMessageCourseRemoved = 2;
	final int kMessageAllCourseRemoved = 3;

	public CourseManagerBridger() {
		// The no-argument Handler binds to the Looper of the thread that constructs this bridger,
		// so that thread must have a Looper.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The listener is read when the message is handled, not when it was sent. A
				// listener set after an event was queued still receives that event. Messages
				// handled while the listener is null are dropped.
				if (listener != null) {
					switch (msg.what) {
					case kMessageCourseAppended:
						listener.OnCourseAppended((Course) msg.obj);
						break;
					case kMessageCourseRemoved:
						listener.OnCourseRemoved((Course) msg.obj);
						break;
					case kMessageAllCourseRemoved:
						listener.OnAllCourseRemoved();
						break;
					}
				}
			}
		};
	}

	public void setListener(CourseManager.CourseManagerListener listener) {
		this.listener = listener;
	}

	private void OnCourseAppended(int course_ref) {
		Message msg = new Message();
		msg.what = kMessageCourseAppended;
		Course course = new Course(course_ref);
		msg.obj = course;
		handler.sendMessage((msg));
	}

	private void OnCourseRemoved(int course_ref) {
		Message msg = new Message();
		msg.what = kMessageCourseRemoved;
		Course course = new Course(course_ref);
		msg.obj = course;
		handler.sendMessage((msg));
	}

	private void OnAllCourseRemoved(){
		Message msg = new Message();
		msg.what = kMessageAllCourseRemoved;
		handler.sendMessage((msg));	
	}
	
	public native int Attach();

	public native void Detach(int ref);

	public native int Init(int ref, String catalog, int maxCount, int question_library_ref);

	public native int count(int ref);

	public native int course(int ref, int index);

	public native int CreateCourse(int ref, String guid,int module_id);

	public native int Find(int ref, String guid);

	public native int Append(int ref, int course_ref);

	public native int Remove(int ref, int course_ref);

	public native int RemoveAll(int ref);

	public native int Clean(int ref);

	public native int SaveAs(int ref, int courseRef);

	public native int ReplaceContentWith(int ref, int courseRef);

	public native int set_associate_course_manager(int ref, int manager_ref);

	public native int MoveCourseFromAssociateCourseManager(int ref, String course_guid);

	public native int Search(int ref, int out, String text);
	
	public native int question_library(int ref);

	public native int Filter(int ref, int out,String like,int type);
}
