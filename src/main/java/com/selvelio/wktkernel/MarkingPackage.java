/*
 * Wraps a native marking package through the handle inherited from DirectoryItem. It adds a setter
 * for the whiteboard zip file and a getter for the marking image string. The setter's native
 * result is discarded.
 */
package com.selvelio.wktkernel;

public class MarkingPackage extends DirectoryItem {

	public MarkingPackage(int ref, boolean addRef) {
		super(ref, addRef);
	}
	@Override
	protected void finalize() throws Throwable {
		   super.finalize();
	}
	
	private native int set_whiteboard_zip_file_marking(int ref, String fileName);	
	private native String marking_image(int ref);
	
	public void setWhiteboardZipFileMarking(String fileName) {
		set_whiteboard_zip_file_marking(ref, fileName);
	}
	public String getMarkingImage() {
		return marking_image(ref);
	}

}
