/*
 * Wraps a native whiteboard directory manager handle, taken from Attach in the constructor and
 * given back with Detach in finalize. Each public method forwards ref to its native twin and
 * translates the result. A status of 0 becomes true and anything else false. A zero item handle
 * becomes null, and any other handle is wrapped in a WhiteboardDirectory. Lookups by index or guid
 * pass true for execute_addref_operation, while CreateItem and CreateItemFromZip pass false.
 */
package com.selvelio.wktkernel;

public class WhiteboardDirectoryManager {
	
	/**
	 * Native handle from Attach; when it is 0, finalize skips Detach.
	 */
	private int ref;
	
	public int getRef() {
		return ref;
	}
	
	public WhiteboardDirectoryManager() {
		ref = Attach();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (ref != 0)
			Detach(ref);
	}
	
	public boolean Init(String directory, int version) {
		int result = Init(ref, directory, version);
		
		return (result == 0)?true:false;
	}
	
	public int getItemCount() {
		return item_count(ref);
	}
	
	public WhiteboardDirectory getItem(int index) {
		int whiteboard_directory_ref = item(ref, index);
		// A zero handle yields null, so callers must check the result before using it.
		return (whiteboard_directory_ref != 0)?new WhiteboardDirectory(whiteboard_directory_ref,true):null;
	}
	
	public WhiteboardDirectory Find(String guid) {
		int whiteboard_directory_ref = Find(ref, guid);
		return (whiteboard_directory_ref != 0)?new WhiteboardDirectory(whiteboard_directory_ref,true):null;
	}
	
	public WhiteboardDirectory CreateItem(String directory) {
		int whiteboard_directory_ref = CreateItem(ref, directory);
		// Passes false, unlike getItem and Find, so the newly created handle is wrapped without
		// the addref step.
		return (whiteboard_directory_ref != 0)?new WhiteboardDirectory(whiteboard_directory_ref,false):null;
	}
	
	public WhiteboardDirectory CreateItemFromZip(String whiteboard_zipfile, boolean directory_in_zipfile_inprefix) {
		int whiteboard_directory_ref = CreateItemFromZip(ref, whiteboard_zipfile, directory_in_zipfile_inprefix);
		return (whiteboard_directory_ref != 0)?new WhiteboardDirectory(whiteboard_directory_ref,false):null;
	}
	
	public boolean Append(WhiteboardDirectory whiteboard_directory) {
		// Passes the item's own handle, so a null argument throws NullPointerException before any
		// native call.
		int result = Append(ref, whiteboard_directory.getRef());
		return (result == 0)?true:false;
	}
	
	public boolean Remove(WhiteboardDirectory whiteboard_directory) {
		int result = Remove(ref, whiteboard_directory.getRef());
		return (result == 0)?true:false;
	}
	
	public boolean RemoveAll() {
		int result =  RemoveAll(ref);
		return (result == 0)?true:false;
	}
	
	public boolean Clean() {
		int result = Clean(ref);
		return (result == 0)?true:false;
	}
	
	protected native int Attach();
	protected native void Detach(int ref);
	protected native int Init(int ref, String directory, int version);
	protected native int item_count(int ref);
	protected native int item(int ref, int index);
	protected native int Find(int ref, String guid);
	protected native int CreateItem(int ref, String directory);
	protected native int CreateItemFromZip(int ref, String whiteboard_zipfile, boolean directory_in_zipfile_inprefix);
	protected native int Append(int ref, int whiteboard_directory_ref);
	protected native int Remove(int ref, int whiteboard_directory_ref);
	protected native int RemoveAll(int ref);
	protected native int Clean(int ref);
} // end WhiteboardDirectoryManager.
