/*
 * Holds an RGB color of three bytes and mirrors it into a native color object, created on the
 * first SetRGB24 call and released in finalize.
 */
package com.selvelio.wktkernel;

public class WktRGB24{
    private int ref;

    public byte getR() {
        return r;
    }

    public byte getG() {
        return g;
    }

    public byte getB() {
        return b;
    }
    public int getRef() {
        return ref;
    }

    /**
     * Java bytes are signed, so channel values above 127 read back negative: 200 is stored and
     * returned as -56.
     */
    private byte r;
    private byte g;
    private byte b;

    public WktRGB24() {
    }

    public WktRGB24(byte r, byte g, byte b) {
        SetRGB24(r, g, b);
    }
    public native int Attach();
    public native void Detach(int ref);
    public native void SetRGB24Ref(int ref, byte r, byte g, byte b);

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if(ref != 0) {
            Detach(ref);
        }
    }

    public void SetRGB24(byte r, byte g, byte b){
        SetRGB24NoRef(r, g, b);
        SetRGB24Ref();
    }

    private void SetRGB24NoRef(byte r, byte g, byte b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
    private void SetRGB24Ref(){
        if(ref == 0) {
            ref = Attach();
        }
        SetRGB24Ref(ref, this.r, this.g, this.b);
    }

}
