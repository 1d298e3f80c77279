package com.selvelio.wktkernel;

public class AnswerPackageManager {
	
	protected native int Attach();
	protected native int AddRef(int ref);
	protected native void Detach(int ref);
	protected native int Init(int ref, String path, int maxCount);

	protected native int Find(int ref, String guid);
	protected native int CreateItem(int ref, String guid);
	protected native int Clean(int ref);
	
	private int ref;
	public int getRef() {
		return ref;
	}

	/**
	 * Creates a new native manager.
	 */
	public AnswerPackageManager() {
		ref = Attach();
	}

	/**
	 * Wraps an existing native manager and takes its own reference, which finalize gives back.
	 */
	public AnswerPackageManager(int ref) {
		this.ref = ref;
		AddRef(ref);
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

	/**
	 * Find wraps with addRef true, while CreateItem wraps with false.
	 */
	public AnswerPackage Find(String guid) {
		int item_ref = Find(ref, guid);
		return item_ref == 0 ? null : new AnswerPackage(item_ref, true);
	}
	   
	/**
	 * A null guid lets native code make a new one.
	 */
	public AnswerPackage CreateItem(String guid) {
		int item_ref = CreateItem(ref, guid);		
		return item_ref == 0 ? null : new AnswerPackage(item_ref, false);
	}
	   
	public boolean Clean() {
		int ret = Clean(ref);
		return ret == 0 ? true : false;
	}
}
