/*
 * Holds a point and mirrors it into a native point object, created on the first SetPoint call and
 * released in finalize.
 */
package com.selvelio.wktkernel;

import android.graphics.Point;

public class WktPoint{
    public native int Attach();
    public native void Detach(int ref);
    public native void SetPointRef(int ref, int x, int y);
    private int ref;

    public int getRef() {
        return ref;
    }

    /**
     * Direct writes to x and y reach the native object only at the next SetPoint.
     */
    public int x;
    public int y;

    public WktPoint() {
    }

    public WktPoint(int x, int y) {
        SetPoint(x, y);
    }
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if(ref != 0) {
            Detach(ref);
        }
    }

    /**
     * Returns a new Android Point on each call, so changing it leaves this object untouched.
     */
    public Point GetPoint() {
        Point point = new Point(x,y);
        return point;
    }
    public void SetPoint(int x, int y){
        SetPointNoRef(x, y);
        SetPointRef();
    }

    private void SetPointNoRef(int x, int y) {
        this.x = x;
        this.y = y;
    }
    private void SetPointRef(){
        if(ref == 0) {
            ref = Attach();
        }
        SetPointRef(ref, this.x, this.y);
    }

}
