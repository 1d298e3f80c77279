/*
 * Declares the native entry points that CourseExtItemInfo calls, each taking the item handle as
 * its first argument. AddRef and Release change the item's reference count, and the other methods
 * read or write a single property. The bridger holds no state of its own.
 */
package com.selvelio.wktkernel;

public class CourseExtItemInfoBridger {

	public CourseExtItemInfoBridger() {

	}
	public native int AddRef(int ref);
	public native int Release(int ref);
	
	public native int type(int ref);
	
	public native String name(int ref);
	public native void set_name(int ref,String name);
	
	public native String url(int ref);
	public native void set_url(int ref,String url);
	
	public native String text(int ref);
	public native  void set_text(int ref,String text);
	
	public native int course_location_type(int ref);
	public native  void set_course_location_type(int ref,int course_location_type);
	
	public native int course_id(int ref);
	public native  void set_course_id(int ref,int course_id);

	public native String course_thumbnail_url(int ref);
	public native  void set_course_thumbnail_url(int ref,String course_thumbnail_url);

	public native String course_guid(int ref);
	public native  void set_course_guid(int ref,String course_guid);

	public native int course_content_type(int ref);
	public native  void set_course_content_type(int ref,int course_content_type);
	
	public native String attatchment_name(int ref);

}
