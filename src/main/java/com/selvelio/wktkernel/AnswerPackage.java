package com.selvelio.wktkernel;

/**
 * A student's answer to one question. Uses the ref inherited from DirectoryItem, and addRef goes
 * straight to the base constructor. The answer itself is held as a JSON string.
 */
public class AnswerPackage extends DirectoryItem {

	public AnswerPackage(int ref, boolean addRef) {
		super(ref, addRef);
	}
	@Override
	protected void finalize() throws Throwable {
		   super.finalize();
	}
	
	private native void set_json(int ref, String json);
	private native String json(int ref);
	
	/**
	 * Only changes the package in memory. Call Save to write it to its folder.
	 */
	public void setJson(String json) {
		set_json(ref, json);
	}
	public String getJson() {
		return json(ref);
	}

}
