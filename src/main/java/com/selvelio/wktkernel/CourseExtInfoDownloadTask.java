/*
 * Download task for a course's extension info. Init links the task to an extension info manager by
 * handle, and SetDownloadFile names the file to fetch. Both go through native methods declared in
 * this class.
 */
package com.selvelio.wktkernel;

public class CourseExtInfoDownloadTask extends DownloadTask {
    public CourseExtInfoDownloadTask(int ref, boolean addRef) {
        super(ref, addRef);
    }

    /**
     * A native status of 0 means success; the manager must be non-null.
     */
    public boolean Init(CourseExtInfoManager manager) {
        int ret = Init(ref, manager.getRef());
        return ret == 0;
    }

    public void SetDownloadFile(String guid, int version, String url) {
        SetDownloadFile(ref, guid, version, url);
    }

    private native int Init(int ref, int manager_ref);
    private native void SetDownloadFile(int ref, String guid, int version, String url);
}
