/*
 * Native entry points through which Voice attaches, initialises, queries and detaches its handle.
 */
package com.selvelio.wktkernel;

public class VoiceBridger {
	public native int Attach();
	public native void Detach(int ref);
	public native int Init(int ref, int capture);
	public native int recorder_plugin_ref(int ref);
}
