package com.selvelio.wktkernel;

/**
 * An animated shape on the whiteboard. Wraps a native handle. With addRef false, this object takes
 * over the reference the caller already holds, because finalize still releases it. A zero handle
 * is never counted.
 */
public class AnimateShape {
	private int ref;

	public AnimateShape(int ref, boolean addRef) {
		this.ref = ref;
		if (addRef && ref != 0) {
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

	private native int AddRef(int ref);
	private native int Release(int ref);
}
