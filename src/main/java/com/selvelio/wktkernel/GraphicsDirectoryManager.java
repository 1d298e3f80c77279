/*
 * Owns a native list of graphics directories. The constructor attaches a handle, and finalize
 * detaches it when it is non-zero. Every public method passes that handle to a native call.
 * Status-returning calls map 0 to true, while calls that return a handle wrap it in a
 * GraphicsDirectory, or return null when native code gives 0. Lookups and creation differ only in
 * the flag they pass to the GraphicsDirectory constructor.
 */
package com.selvelio.wktkernel;

public class GraphicsDirectoryManager {
	private int ref;

	public GraphicsDirectoryManager() {
		this.ref = Attach();
	}

	public int getRef() {
		return ref;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		if (ref != 0) {
			Detach(ref);
		}
	}

	protected native int Attach();
	protected native void Detach(int ref);
	protected native int Init(int ref, String path, int maxCount);
	protected native int Clean(int ref);
	protected native int RemoveAll(int ref);
	/**
	 * Native accessors that getItemCount and getItem use to walk the list; getItem does no bounds
	 * check of its own.
	 */
	protected native int item_count(int ref);
	protected native int item(int ref, int index);
	protected native int Find(int ref, String guid);
	protected native int CreateItem(int ref, String guid);
	protected native int CreateItemFromZip(int ref, String filename, boolean newGuid);
	protected native int Append(int ref, int item_ref);
	protected native int Remove(int ref, int item_ref);

	public boolean Init(String path, int maxCount) {
		int ret = Init(ref, path, maxCount);
		return ret == 0;
	}

	public int getItemCount() {
		return item_count(ref);
	}

	public GraphicsDirectory getItem(int index) {
		int item_ref = item(ref, index);
		// Items found by index, like those found by guid, are wrapped with true, while newly
		// created ones use false.
		return item_ref == 0 ? null : new GraphicsDirectory(item_ref, true);
	}

	public GraphicsDirectory Find(String guid) {
		int item_ref = Find(ref, guid);
		return item_ref == 0 ? null : new GraphicsDirectory(item_ref, true);
	}

	public GraphicsDirectory CreateItem(String guid) {
		int item_ref = CreateItem(ref, guid);
		// A created item is returned without being added to the list; Append does that step as a
		// separate call.
		return item_ref == 0 ? null : new GraphicsDirectory(item_ref, false);
	}

	public GraphicsDirectory CreateItemFromZip(String filename, boolean newGuid) {
		int item_ref = CreateItemFromZip(ref, filename, newGuid);
		// newGuid is passed straight through, so the caller decides whether the zipped item keeps
		// the guid stored in it.
		return item_ref == 0 ? null : new GraphicsDirectory(item_ref, false);
	}

	public boolean Append(GraphicsDirectory item) {
		// Only the item's handle is sent, so Append and Remove act on the native object, not on
		// this Java wrapper.
		int ret = Append(ref, item.getRef());
		return ret == 0;
	}

	public boolean Remove(GraphicsDirectory item) {
		int ret = Remove(ref, item.getRef());
		return ret == 0;
	}

	public boolean RemoveAll() {
		int ret = RemoveAll(ref);
		return ret == 0;
	}

	public boolean Clean() {
		int ret = Clean(ref);
		return ret == 0;
	}
}
