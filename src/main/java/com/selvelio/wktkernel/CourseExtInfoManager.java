/*
 * Wraps a native collection of course extension items behind an int handle that Attach returns and
 * Detach releases at finalization. Each public method passes that handle to the native method of
 * the same name. Int status codes become booleans, where 0 means success. Item handles become
 * CourseExtInfo wrappers, or null when the native side returns 0.
 */
package com.selvelio.wktkernel;

public class CourseExtInfoManager {
	public int getRef() {
		return ref;
	}

	/**
	 * Native handle for this manager; if Attach returns 0, finalize skips Detach.
	 */
	private int ref;
	public CourseExtInfoManager() {
		ref=Attach();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (0 != ref) {
			Detach(ref);
		}
	}
	
	public boolean Init(String catalog,int flag){
		int ret=Init(ref, catalog, flag);
		return 0 == ret;
	}
	
	public int getItemCount(){
		return this.item_count(ref);
	}
	
	public CourseExtInfo getItem(int index){
		int item_ref=item(ref, index);
		// Lookups here and in Find pass true as the second CourseExtInfo argument, while
		// CreateItem and CreateItemFromZip pass false.
		return 0 == item_ref ? null : (new CourseExtInfo(item_ref,true));		
	}
	
	public CourseExtInfo Find(String guid){
		int item_ref=Find(ref, guid);
		return 0 == item_ref ? null : (new CourseExtInfo(item_ref,true));	
	}
	
	public CourseExtInfo CreateItem(String guid){
		int item_ref=CreateItem(ref, guid);
		return 0 == item_ref ? null : (new CourseExtInfo(item_ref,false));	
	}
	
	public CourseExtInfo CreateItemFromZip(String filename,boolean assign_new_guid){
		int item_ref=CreateItemFromZip(ref, filename, assign_new_guid);
		return 0 == item_ref ? null : (new CourseExtInfo(item_ref,false));	
	}
	
	public boolean Append(CourseExtInfo item){
		// item must be non-null, because its handle is read before the native call; Remove has the
		// same requirement.
		int ret=Append(ref, item.getRef());
		return 0 == ret;
	}
	
	public boolean Remove(CourseExtInfo item){
		int ret=Remove(ref, item.getRef());
		return 0 == ret;
	}
	
	public boolean RemoveAll(){
		int ret=RemoveAll(ref);
		return 0 == ret;
	}
	
	public boolean Clean(){
		int ret=Clean(ref);
		return 0 == ret;
	}
	
	
	protected native int Attach();
	protected native void Detach(int ref);
	protected native int Init(int ref,String catalog,int flag);
	protected native int item_count(int ref);
	protected native int item(int ref,int index);
	protected native int Find(int ref,String guid);
	protected native int CreateItem(int ref,String guid);
	protected native int CreateItemFromZip(int ref,String filename,boolean assign_new_guid);
	protected native int  Append(int ref,int item_ref);
	protected native int  Remove(int ref,int item_ref);
	protected native int RemoveAll(int ref);
	protected native int Clean(int ref);
	
}
