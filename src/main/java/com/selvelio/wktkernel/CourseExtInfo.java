/*
 * Wraps a native ordered list of extension items, with the handle and its reference handling
 * inherited from DirectoryItem. Items can be created, fetched, appended, removed and reordered,
 * either by index or by item handle. Each mutating call reports success when native code returns
 * 0.
 */
package com.selvelio.wktkernel;

public class CourseExtInfo extends DirectoryItem {
    private CourseExtInfoBridger bridger = new CourseExtInfoBridger();

    public CourseExtInfo(int ref, boolean addRef) {
        super(ref, addRef);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public int getCount() {
        return bridger.count(ref);
    }

    /**
     * A newly created item is wrapped without adding a reference, whereas getItemByIndex passes
     * true so its wrapper adds one.
     */
    public CourseExtItemInfo CreateItem(int class_id) {
        int item_ref = bridger.CreateItem(ref, class_id);
        CourseExtItemInfo item = new CourseExtItemInfo(item_ref, false);
        return item;
    }

    /**
     * The index goes straight to native code, and the returned handle is wrapped without a zero
     * check, unlike the getters in Course.
     */
    public CourseExtItemInfo getItemByIndex(int index) {
        int item_ref = bridger.item(ref, index);
        CourseExtItemInfo item = new CourseExtItemInfo(item_ref, true);
        return item;
    }

    public boolean Append(CourseExtItemInfo item) {
        int ret = bridger.Append(ref, item.getRef());
        return ret == 0;
    }

    public boolean Remove(int index) {
        int ret = bridger.Remove(ref, index);
        return ret == 0;
    }

    /**
     * The item is matched by its handle, so it must be non-null.
     */
    public boolean RemoveByItem(CourseExtItemInfo item) {
        int ret = bridger.RemoveByItem(ref, item.getRef());
        return ret == 0;
    }

    public boolean RemoveAll() {
        int ret = bridger.RemoveAll(ref);
        return ret == 0;
    }

    /**
     * Moves the item at index from to index to; native code interprets both indexes.
     */
    public boolean MoveByIndex(int from, int to) {
        int ret = bridger.MoveByIndex(ref, from, to);
        return ret == 0;
    }

    public boolean MoveByItem(CourseExtItemInfo item, int to) {
        int ret = bridger.MoveByItem(ref, item.getRef(), to);
        return ret == 0;
    }
}
