/*
 * Gives Java access to one native course extension item through an int handle. Each getter and
 * setter passes that handle to the matching native method on a CourseExtItemInfoBridger and keeps
 * no copy of the values. The wrapper may add a native reference when it is built and releases one
 * when it is finalized. The constants name the codes for item types and course locations.
 */
package com.selvelio.wktkernel;

public class CourseExtItemInfo {
	private CourseExtItemInfoBridger bridger = new CourseExtItemInfoBridger();
	private int ref;
	
	public int getRef() {
		return ref;
	}

	/**
	 * With inc_ref true, a reference is added for a handle the caller lent; with false, the
	 * wrapper adopts a reference the caller already holds. Either way finalize releases exactly
	 * once, so the count stays balanced. A handle of 0 gets neither call, so an empty wrapper
	 * never reaches native code on construction or finalization.
	 */
	public CourseExtItemInfo(int ref,boolean inc_ref)
	{
		this.ref=ref;
		if(0 !=ref && inc_ref)
		{
			bridger.AddRef(ref);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(0 != ref)
		{
			bridger.Release(ref);
		}
	}
	
	
	public static final int kWktCourseExtItemTypeNone=0;
	public static final int kWktCourseExtItemTypeText=1;
	public static final int kWktCourseExtItemTypeUrl=2;
	public static final int kWktCourseExtItemTypeCourse=3;
	public static final int kWktCourseExtItemTypeAttatchment=5;
	public final int kWktCourseLocationTypeNone=0;
	public final int kWktCourseLocationTypeCloud=1;
	public final int kWktCourseLocationTypeSchoolLibrary=2;

	
	public int getType(){
		return bridger.type(ref);
	}
	
	public String getName(){
		return bridger.name(ref);
	}
	
	public void setName(String name){
		
		bridger.set_name(ref, name);
	}
	
	public String getUrl(){
		
		return bridger.url(ref);
	}
	
	public void setUrl(String url){
		bridger.set_url(ref, url);
	}
	
	public String getText(){
		return bridger.text(ref);
	}
	
	public void setText(String text){
		bridger.set_text(ref, text);
	}
	
	
	public int getCourseLocationType(){
		return bridger.course_location_type(ref);
	}
	
	public void setCourseLocationType(int course_location_type){
		bridger.set_course_location_type(ref, course_location_type);
	}

	public int getCourseId(){
		return bridger.course_id(ref);
	}
	
	public void setCourseId(int course_id){
		bridger.set_course_id(ref, course_id);
	}
	
	public String getCourseThumbnailUrl(){
		return bridger.course_thumbnail_url(ref);
	}
	
	public void setCourseThumbnailUrl(String course_thumbnail_url){

		bridger.set_course_thumbnail_url(ref, course_thumbnail_url);
	}
	
	public String getCourseGuid(){
		return bridger.course_guid(ref);
	}
	
	public void setCourseGuid(String course_guid){
		bridger.set_course_guid(ref, course_guid);
	}
	
	public int getCourseContentType(){

		int contentType = bridger.course_content_type(ref);
		return contentType;
	}
	
	public void setCourseContentType(int course_content_type){
		bridger.set_course_content_type(ref, course_content_type);
	}
	
	public String getAttatchmentName()
	{
		return bridger.attatchment_name(ref);
	}

}
