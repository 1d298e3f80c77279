/*
 * Wraps a native whiteboard template manager handle, taken from Attach in the constructor and
 * given back with Detach in finalize. Each public method forwards ref to its native counterpart. A
 * status of 0 becomes true and anything else false. A zero template handle becomes null, and any
 * other handle is wrapped in a WhiteboardTemplate. Lookups by index or guid pass true for
 * execute_addref_operation, while the two create methods pass false. Import adds a template from a
 * file path.
 */
package com.selvelio.wktkernel;

public class WhiteboardTemplateManager {
	/**
	 * Native handle from Attach; when it is 0, finalize skips Detach.
	 */
	private int ref;
	public int getRef() {
		return ref;
	}
	
	public WhiteboardTemplateManager() {
		ref = Attach();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (ref != 0) {
			Detach(ref);
		}
	}
	
	public boolean Init(String directory, int version) {
		int result = Init(ref, directory, version);
		return (result == 0)?true:false;
	}
	
	public int getItemCount() {
		return item_count(ref);
	}
	
	public WhiteboardTemplate getItem(int index) {
		int whiteboard_template_ref = item(ref, index);
		// A zero handle gives null, and any other handle is wrapped with execute_addref_operation
		// set to true.
		return (whiteboard_template_ref==0)?null:new WhiteboardTemplate(whiteboard_template_ref,true);
	}
	
	public WhiteboardTemplate Find(String guid) {
		int whiteboard_template_ref = Find(ref,guid);
		return (whiteboard_template_ref==0)?null:new WhiteboardTemplate(whiteboard_template_ref,true);
	}
	
	public WhiteboardTemplate CreateItem(String directory) {
		int whiteboard_template_ref = CreateItem(ref, directory);
		// Newly created templates are wrapped with false, unlike the lookup results above.
		return (whiteboard_template_ref==0)?null:new WhiteboardTemplate(whiteboard_template_ref,false);
	}
	
	public WhiteboardTemplate CreateItemFromZip(String file, boolean directory_in_zipfile_inprefix) {
		int whiteboard_template_ref = CreateItemFromZip(ref, file, directory_in_zipfile_inprefix);
		return (whiteboard_template_ref==0)?null:new WhiteboardTemplate(whiteboard_template_ref,false);
	}
	
	public boolean Append(WhiteboardTemplate whiteboard_template) {
		int result = Append(ref, whiteboard_template.getRef());
		return (result == 0)?true:false;
	}
	
	public boolean Remove(WhiteboardTemplate whiteboard_template) {
		int result = Remove(ref, whiteboard_template.getRef());
		return (result == 0)?true:false;
	}
	
	public boolean RemoveAll() {
		int result = RemoveAll(ref);
		return (result == 0)?true:false;
	}
	
	public boolean Clean() {
		int result = Clean(ref);
		return (result == 0)?true:false;
	}
	
	/**
	 * Forwards the file path unchanged, and a status of 0 maps to true.
	 */
	public boolean Import(String file) {
		int result = Import(ref, file);
		return (result == 0)?true:false;
	}
	
	protected native int Attach();
	protected native void Detach(int ref);
	protected native int Init(int ref, String directory, int version);
	protected native int item_count(int ref);
	protected native int item(int ref, int index);
	protected native int Find(int ref, String guid);
	protected native int CreateItem(int ref, String directory);
	protected native int CreateItemFromZip(int ref, String file, boolean directory_in_zipfile_inprefix);
	protected native int Append(int ref, int whiteboard_template_ref);
	protected native int Remove(int ref, int whiteboard_template_ref);
	protected native int RemoveAll(int ref);
	protected native int Clean(int ref);
	protected native int Import(int ref, String file);
} // end WhiteboardTemplateManager.
