/*
 * Holds one segment of a pen stroke (points, pressures, a last-segment flag and a time) and sends
 * it to a native segment object. That object is created on the first SetSegment call and released
 * in finalize.
 */
package com.selvelio.wktkernel;

import android.graphics.Point;

public class WktStrokeSegment{
    private int ref;

    public int getRef() {
        return ref;
    }

    private Point[] points;
    private byte[] pressures;
    private int count;
    private boolean lastSegment;
    private int time;
    public WktStrokeSegment() {
    }

    public WktStrokeSegment(Point[] points, byte[] pressures, int count, boolean lastSemgnt, int time) {

        SetSegment(points, pressures, count, lastSemgnt, time);
    }

    public native int Attach();
    public native void Detach(int ref);
    public native void SetSegmentRef(int ref, short[] points, byte[] pressures, boolean lastSegment, int time);
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if(ref != 0) {
            Detach(ref);
        }
    }

    public void SetSegment(Point[] points, byte[] pressures, int count, boolean lastSegment, int time){
        // The arrays are kept by reference and reach the native side only during SetSegment.
        this.points = points;
        this.pressures = pressures;
        this.count = count;
        this.lastSegment = lastSegment;
        this.time = time;
        SetSegmentRef();
    }

    private void SetSegmentRef(){
        if(ref == 0) {
            ref = Attach();
        }
        // points are packed as interleaved x, y shorts
        short[] _points = new short[count * 2];
        // Only the first count points are sent, so count must not exceed points.length; each
        // coordinate is cut to 16 bits, so 40000 becomes -25536.
        for(int i = 0; i < count; i++){
            _points[i*2] = (short)points[i].x;
            _points[i*2+1] = (short)points[i].y;
        }
        // pressures is passed whole, not trimmed to count.
        SetSegmentRef(ref, _points, this.pressures, lastSegment, time);
    }

}
