/*
 * Carries a question's guid, version, creation time and name in Java fields backed by a native
 * object. The no-argument constructor creates that object. The handle constructor wraps an
 * existing object and asks native code to refresh the fields.
 */
package com.selvelio.wktkernel;

public class CourseKeyPointQuestionBaseInfo {
	private int ref;
	private String guid;
	private int version;
	private String createTime;
	private String name;
	
	public int getRef()
	{
		return ref;
	}
	public CourseKeyPointQuestionBaseInfo()
	{
		ref=Attach();
	}
	
	public CourseKeyPointQuestionBaseInfo(int ref)
	{
		this.ref=ref;
		
		// UpdateInfoFromRef returns nothing, so the fields stay null and 0 unless the native side
		// writes them, for example through SetInfoFromRef.
		UpdateInfoFromRef(ref);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(0 != ref)
		{
			Detach(ref);
		}
	}
	
	public String getGuid() {
		return guid;
	}

	public int getVersion() {
		return version;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getName() {
		return name;
	}

	public void SetInfo(String guid,int version,String createTime,String name){
		
		this.guid = guid;
		this.version = version;
		this.createTime = createTime;
		this.name = name;

		SetInfoToRef(ref, guid, version, createTime, name);
	}
	
	private void SetInfoFromRef(String guid,int version,String createTime,String name){

		this.guid = guid;
		this.version = version;
		this.createTime = createTime;
		this.name = name;

	}
	
	public native int Attach();
	public native void Detach(int ref);
	public native void UpdateInfoFromRef(int ref);
	public native void SetInfoToRef(int ref,String guid,int version,String createTime,String name);
}
