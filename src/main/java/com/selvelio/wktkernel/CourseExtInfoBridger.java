/*
 * Declares the native calls behind CourseExtInfo. Each takes the list handle, and the mutating
 * calls return 0 on success.
 */
package com.selvelio.wktkernel;

public class CourseExtInfoBridger {
    public native int count(int ref);
    public native int CreateItem(int ref, int item_class_id);
    public native int item(int ref, int index);
    public native int Append(int ref, int item_ref);
    public native int Remove(int ref, int index);
    public native int RemoveByItem(int ref, int item_ref);
    public native int RemoveAll(int ref);
    public native int MoveByIndex(int ref, int from, int to);
    public native int MoveByItem(int ref, int item_ref, int to);
}
