/*
 * Wraps a native play record for one user by its int handle, exposing its user id and JSON text
 * and a Clear call that reports success when the native result is 0.
 */
package com.selvelio.wktkernel;

public class UserPlayRecord {
	private int ref;

	public int getRef() {
		return ref;
	}

	public UserPlayRecord(int ref, boolean addRef) {
		this.ref = ref;
		if (addRef) {
			AddRef(this.ref);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (ref != 0) {
			Release(ref);
		}
	}

	public int getUserId() {
		int user_id = user_id(ref);
		return user_id;
	}

	public String getJson() {
		String json = json(ref);
		return json;
	}

	public boolean Clear() {
		int ret = Clear(ref);
		return ret == 0;
	}

	private native int AddRef(int ref);

	private native int Release(int ref);

	private native int user_id(int ref);

	private native String json(int ref);

	private native int Clear(int ref);
}
