/*
 * Stores a triangle as three Android points and mirrors it into a native polygon object.
 * SetPolygon copies the coordinates into this object's own points and then sends them as one
 * packed array. It creates the native object on first use, and finalize releases it.
 */
package com.selvelio.wktkernel;

import android.graphics.Point;

public class WktPolygon{
    private int ref;
    private android.graphics.Point pt1 = new android.graphics.Point();
    private android.graphics.Point pt2 = new android.graphics.Point();
    private android.graphics.Point pt3 = new android.graphics.Point();

    /**
     * Returns the internal Point itself; changing it alters the Java copy but not the native
     * object until the next SetPolygon.
     */
    public android.graphics.Point getPt1() {
        return pt1;
    }

    public android.graphics.Point getPt2() {
        return pt2;
    }

    public android.graphics.Point getPt3() {
        return pt3;
    }
    public int getRef() {
        return ref;
    }

    public void Assign(WktPolygon plg) {
        // Copies coordinates instead of sharing the other polygon's points or handle; this object
        // keeps, or creates, its own native object.
        this.SetPolygon(plg.pt1, plg.pt2, plg.pt3);
    }

    public WktPolygon() {
    }

    public WktPolygon(Point pt1, Point pt2, Point pt3) {
        SetPolygon(pt1, pt2, pt3);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if(ref != 0) {
            Detach(ref);
        }
    }

    public native int Attach();
    public native void Detach(int ref);
    public native void SetPolygonRef(int ref, int[] points);

    public void SetPolygon(Point pt1, Point pt2, Point pt3){
        SetPolygonNoRef(pt1.x, pt1.y, pt2.x, pt2.y, pt3.x, pt3.y);
        SetPolygonRef();
    }

    private void SetPolygonNoRef(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.pt1.x = x1;
        this.pt1.y = y1;
        this.pt2.x = x2;
        this.pt2.y = y2;
        this.pt3.x = x3;
        this.pt3.y = y3;

    }
    private void SetPolygonRef(){
        if(ref == 0) {
            ref = Attach();
        }
        // The coordinates are packed as x1, y1, x2, y2, x3, y3.
        int[] polygon = {this.pt1.x, this.pt1.y, this.pt2.x, this.pt2.y, this.pt3.x, this.pt3.y};
        SetPolygonRef(ref, polygon);
    }

}
