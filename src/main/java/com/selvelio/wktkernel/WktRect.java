/*
 * Holds a rectangle as origin and size and mirrors it into a native rectangle object, created on
 * the first SetRect call and released in finalize.
 */
package com.selvelio.wktkernel;

import android.graphics.Rect;

public class WktRect{

    public int getRef() {
        return ref;
    }

    private int ref;

    /**
     * Direct writes to these fields reach the native object only at the next SetRect.
     */
    public int x;
    public int y;
    public int w;
    public int h;

    public WktRect() {
    }

    public WktRect(int x, int y, int w, int h) {

        SetRect(x,y,w,h);
    }
    public native int Attach();
    public native void Detach(int ref);
    public native void SetRectRef(int ref, int x, int y, int w, int h);
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if(ref != 0) {
            Detach(ref);
        }
    }

    public Rect GetRect() {
        // Converts size to edges: x 10, y 20, w 30, h 40 give left 10, top 20, right 40, bottom
        // 60.
        Rect rect = new Rect(x,y,x+w,y+h);
        return rect;
    }
    public void SetRect(int x, int y, int w, int h){
        SetRectNoRef(x, y, w, h);
        SetRectRef();
    }

    private void SetRectNoRef(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
    private void SetRectRef(){
        if(ref == 0) {
            ref = Attach();
        }
        SetRectRef(ref, this.x, this.y, this.w, this.h);
    }

}
