/*
 * Keeps course metadata in Java fields and copies the editable parts into a native course-info
 * object that Attach creates and Detach releases at finalization. Public setters update the fields
 * first and then push them to native code, always resending whole groups. Name, subject type,
 * subject name and description go together through SetCourseInfoRef. Study stage, grade and their
 * names go through SetCourseInfoRefBy16. Getters read only the Java fields, never the native
 * object. The private FromRef methods fill fields that have no public setter, such as guid,
 * duration, thumbnail file name and the two dates.
 */
package com.selvelio.wktkernel;

public class CourseInfo {
	private int ref;
	public CourseInfo()
	{
		ref=Attach();
	}

	public int getRef() {
		return ref;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(0 !=ref)
		{
			Detach(ref);
		}
	}
	
	/**
	 * guid and duration are set only by SetCourseInfoFromRef; createTime and lastModifyTime are
	 * set only by SetDateInfoFromRef.
	 */
	private String guid;
	private int id;
	private String name;
	private int duration;
	private int subjectType;
	private String subjectName;
	private String description;
	
	private String thumbnailFileName;
	
	private String createTime;
	private String lastModifyTime;
	
	private int studyStage;
	private String studyStageName;
	private int grade;
	private String gradeName;
	private String tag;
	
	public String getGuid()
	{
		return guid;
	}
	public int getId()
	{
		return id;
	}
	
	public String getName() {
		return name;
	}

	public int getDuration() {
		return duration;
	}

	public int getSubjectType() {
		return subjectType;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public String getDescription() {
		return description;
	}

	public String getThumbnailFileName() {
		return thumbnailFileName;
	}
	
	public String getCreateTime() {
		return createTime;
	}

	public String getLastModifyTime() {
		return lastModifyTime;
	}
	
	
	public int getStudyStage() {
		return studyStage;
	}

	public String getStudyStageName() {
		return studyStageName;
	}

	public int getGrade() {
		return grade;
	}

	public String getGradeName() {
		return gradeName;
	}
	public void setId(int id) {
		this.id = id;
		SetIdRef(ref, id);
	}

	public void setTag(String tag) {
		this.tag = tag;
		SetTagToRef(ref, tag);
	}
	
	public String getTag(){
		return tag;
	}
	
	public void SetCourseInfo(String name,int subjectType,String subjectName,String description,
			int studyStage,String studyStageName,int grade,String gradeName )
	{
		this.name=name;
		this.subjectType=subjectType;
		this.subjectName=subjectName;
		this.description=description;
		this.studyStage=studyStage;
		this.studyStageName=studyStageName;
		this.grade=grade;
		this.gradeName=gradeName;

		// The values are split across two native entry points, so both calls must run for the
		// native copy to match every argument.
		SetCourseInfoRef(ref, name, subjectType, subjectName, description);
		SetCourseInfoRefBy16(ref, studyStage, studyStageName, grade, gradeName);
	}
	
	public void SetCourseName(String name)
	{
		this.name = name;
		// subjectType, subjectName and description come from the current fields. If neither
		// SetCourseInfo nor SetCategory has run yet, they go out as null and 0.
		SetCourseInfoRef(ref, name, subjectType, subjectName, description);
	}

	public void SetCategory(int studyStage, String studyStageName, int grade, String gradeName, int subjectType,
			String subjectName)
	{
		this.subjectType=subjectType;
		this.subjectName=subjectName;
		this.studyStage=studyStage;
		this.studyStageName=studyStageName;
		this.grade=grade;
		this.gradeName=gradeName;

		// name and description are not parameters here, so the values already held are resent
		// unchanged alongside the new category.
		SetCourseInfoRef(ref, name, subjectType, subjectName, description);
		SetCourseInfoRefBy16(ref, studyStage, studyStageName, grade, gradeName);
	}

	private void   SetCourseInfoFromRef(String guid,String name,int duration,int subjectType,String subjectName,String description,int id,
			int studyStage,String studyStageName,int grade,String gradeName ) {
		this.guid=guid;
		this.name=name;
		this.duration=duration;
		this.subjectType=subjectType;
		this.subjectName=subjectName;
		this.description=description;
		this.studyStage=studyStage;
		this.studyStageName=studyStageName;
		this.grade=grade;
		this.gradeName=gradeName;
		
		this.id=id;
		
		SetCourseInfoRef(ref, name, subjectType, subjectName, description);
		SetCourseInfoRefBy16(ref, studyStage, studyStageName, grade, gradeName);

		// Unlike the public group setters, this path also pushes the id. The native object
		// therefore receives every value passed here except guid and duration.
		SetIdRef(ref, id);
	}
	private void SetThumbnailFilNameFromRef(String thumbnailFileName) {
		this.thumbnailFileName=thumbnailFileName;
	}
	
	private void SetDateInfoFromRef(String createTime,String lastModifyTime){
		this.createTime=createTime;
		this.lastModifyTime=lastModifyTime;
	}

	private void SetTagFromRef(String tag) {
		this.tag = tag;
		SetTagToRef(ref, tag);
	}
	
	private native int Attach();
	private native void Detach(int ref);
	private native void SetIdRef(int ref,int id);
	private native void SetTagToRef(int ref,String tag);
	private native void SetCourseInfoRef(int ref,String name,int subjectType,String subjectName,
			String description);
	private native void SetCourseInfoRefBy16(int ref,int studyStage,String studyStageName,int grate,String gradeName);
}
