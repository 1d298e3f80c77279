/*
 * Wraps a reference-counted native teacher record by its int handle and forwards id and name
 * access to native calls on it.
 */
package com.selvelio.wktkernel;

public class Teacher {
	private int ref = 0;

	public Teacher() {
		// Attach creates a fresh native record, and its handle becomes this object's ref.
		ref = Attach();
	}

	public Teacher(int ref) {
		this.ref = ref;
		// Wrapping an existing handle takes an extra reference, so the finalizer's Release
		// balances it.
		AddRef(this.ref);
	}

	public int getRef() {
		return ref;
	}

	@Override
	protected void finalize() throws Throwable {

		super.finalize();

		if (ref != 0) {
			Release(ref);
		}
	}

	public void setId(int id) {
		set_id(ref, id);
	}

	public int getId() {
		int id = id(ref);
		return id;
	}

	public void setName(String name) {
		set_name(ref, name);
	}

	public String getName() {
		String string = name(ref);
		return string;
	}

	private native int AddRef(int ref);
	private native int Attach();
	private native int Release(int ref);
	private native int id(int ref);
	private native String name(int ref);
	private native void set_id(int ref, int id);
	private native void set_name(int ref, String name);

}
