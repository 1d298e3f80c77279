/*
 * Wraps a reference-counted native sub-activity handle. The constructor adds a reference, finalize
 * releases it, and the getters query the native object.
 */
package com.selvelio.wktkernel;

public class WktSubActivity {
    private int ref = 0;

    public WktSubActivity(int ref) {
        this.ref = ref;
        AddRef(ref);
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

    private native int AddRef(int ref);

    private native int Release(int ref);

    private native int passed_time(int ref);

    private native String guid(int ref);


    public int getPassedTime() {
        return passed_time(ref);
    }

    public String getGuid() {
        return guid(ref);
    }


}
