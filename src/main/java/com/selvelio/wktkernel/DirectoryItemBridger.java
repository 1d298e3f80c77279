package com.selvelio.wktkernel;

/**
 * Native entry points for DirectoryItem, each taking the item handle first.
 */
public class DirectoryItemBridger {
	public DirectoryItemBridger() {

	}
	
	public native int AddRef(int ref);
	public native int Release(int ref);
	public native String guid(int ref);
	public native int Save(int ref);
	public native String zip_file(int ref);
	public native int directory_item_version(int ref);
	public native void set_directory_item_version(int ref, int version);
}
