/*
 * Mirrors a native question base-info record, addressed by the integer handle in ref. The
 * no-argument constructor gets a new handle from Attach. The int constructor adopts an existing
 * handle and refreshes guid, id, version and createTime through UpdateInfoFromRef. SetInfo stores
 * the four values locally and then pushes them to the native record. Nothing in Java calls the
 * private SetInfoFromRef, so only native code writes the fields through it.
 */
package com.selvelio.wktkernel;

public class QuestionBaseInfo {
	
	/**
	 * Native handle; zero means there is no native record, and finalize then skips Detach.
	 */
	private int ref;
	
	private String guid;
	
	private int id;
	
	private int version;
	
	private String createTime;
	
	//*************************引用****************************************
	
	public int getRef() {
		return this.ref;
	}
	
	//构造函数
	public QuestionBaseInfo(){
		this.ref = Attach();
	}
	
	public QuestionBaseInfo(int ref){
		this.ref = ref;
		this.UpdateInfoFromRef(this.ref);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(this.ref != 0){
			this.Detach(this.ref);
		}
	}
	
	public native int Attach();
	
	public native void Detach(int ref);
	
	//*********************************************************************
	
	public String getGuid() {
		return guid;
	}
	
	public int getId() {
		return id;
	}
	
	public int getVersion() {
		return version;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public void SetInfo(String guid, int id, int version, String createTime) {
		this.guid = guid;
		this.id = id;
		this.version = version;
		this.createTime = createTime;
		
		// Sent after the Java fields are set, so the getters already return the new values even if
		// the native call fails.
		SetInfoToRef(this.ref, guid, id, version, createTime);
	}
	
	public native void SetInfoToRef(int ref, String guid, int id, int version, String createTime);
	
	//******************以下函数供JNI调用**************************************
	private void SetInfoFromRef(String guid, int id, int version, String createTime) {
		this.guid = guid;
		this.id = id;
		this.version = version;
		this.createTime = createTime;
	}
	
	public native void UpdateInfoFromRef(int ref);
}
