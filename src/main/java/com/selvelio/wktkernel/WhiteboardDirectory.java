/*
 * Typed wrapper for a whiteboard directory handle that passes the handle and the addref flag
 * straight to DirectoryItem.
 */
package com.selvelio.wktkernel;

public class WhiteboardDirectory extends DirectoryItem {

	public WhiteboardDirectory(int whiteboard_directory_ref, boolean execute_addref_operation) {
		super(whiteboard_directory_ref, execute_addref_operation);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
} // end WhiteboardDirectory.
