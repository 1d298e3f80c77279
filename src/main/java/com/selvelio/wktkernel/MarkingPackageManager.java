/*
 * Owns a native collection of marking packages through a handle that Attach gives at construction
 * and finalize passes to Detach. Init gives the collection a path and a maximum count. The other
 * methods look up, create, add and remove items. They turn handles into MarkingPackage wrappers (0
 * gives null) and status codes into booleans (0 gives true).
 */
package com.selvelio.wktkernel;

public class MarkingPackageManager {
	
	protected native int Attach();
	protected native void Detach(int ref);
	protected native int Init(int ref, String path, int maxCount);

	protected native int item(int ref, int index);
	protected native int item_count(int ref);
	protected native int Find(int ref, String guid);
	protected native int CreateItem(int ref, String guid);
	protected native int CreateItemFromZip(int ref, String filename, boolean newGuid);
	protected native int Append(int ref, int itemRef);
	protected native int Remove(int ref, int itemRef);
	protected native int RemoveAll(int ref);
	protected native int Clean(int ref);
	
	/**
	 * Set when each instance is constructed, so every manager holds its own handle. A value of 0
	 * makes finalize skip Detach.
	 */
	private int ref = Attach();
	public int getRef() {
		return ref;
	}	
	@Override
	protected void finalize() throws Throwable {		   
		   super.finalize();
		   if (ref != 0) {
			   Detach(ref);
		   }
	}
	public boolean Init(String path, int maxCount) {
		int ret = Init(ref, path, maxCount);
		return ret == 0 ? true : false;
	}
	
	public int getItemCount() {
		return item_count(ref);
	}

	public MarkingPackage getItem(int index) {
		int item_ref = item(ref, index);
		// Lookups wrap the handle with addRef true, while CreateItem and CreateItemFromZip pass
		// false.
		return item_ref == 0 ? null : new MarkingPackage(item_ref, true);
	}
	   
	public MarkingPackage Find(String guid) {
		int item_ref = Find(ref, guid);
		return item_ref == 0 ? null : new MarkingPackage(item_ref, true);
	}
	   
	public MarkingPackage CreateItem(String guid) {
		int item_ref = CreateItem(ref, guid);		
		return item_ref == 0 ? null : new MarkingPackage(item_ref, false);
	}
	   
	public MarkingPackage CreateItemFromZip(String filename, boolean newGuid) {
		int item_ref = CreateItemFromZip(ref, filename, newGuid);
		return item_ref == 0 ? null : new MarkingPackage(item_ref, false);
	}
	   
	public boolean Append(MarkingPackage item) {
		// item must not be null, because its handle is read here.
		int ret = Append(ref, item.getRef());
		return ret == 0 ? true : false;
	}
	   
	public boolean Remove(MarkingPackage item) {
		int ret = Remove(ref, item.getRef());
		return ret == 0 ? true : false;
	}
	   
	public boolean RemoveAll() {
		int ret = RemoveAll(ref);
		return ret == 0 ? true : false;
	}
	   
	public boolean Clean() {
		int ret = Clean(ref);
		return ret == 0 ? true : false;
	}
}
