/*
 * Holds a width and height and mirrors them into a native size object, created on the first
 * SetSize call and released in finalize.
 */
package com.selvelio.wktkernel;

public class WktSize {

    private int ref;

    /**
     * These fields are private, so SetSize is the only way to change them and the native copy
     * stays in step.
     */
    private int w;
    private int h;



    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }
    public int getRef() {
        return ref;
    }

    public WktSize() {
    }

    public WktSize(int w, int h) {

        SetSize(w,h);
    }
    public native int Attach();
    public native void Detach(int ref);
    public native void SetSizeRef(int ref, int w, int h);
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if(ref != 0) {
            Detach(ref);
        }
    }
    public void SetSize(int w, int h){
        SetSizeNoRef(w, h);
        SetSizeRef();
    }

    private void SetSizeNoRef(int w, int h) {
        this.w = w;
        this.h = h;
    }
    private void SetSizeRef(){
        if(ref == 0) {
            ref = Attach();
        }
        SetSizeRef(ref, this.w, this.h);
    }

}
