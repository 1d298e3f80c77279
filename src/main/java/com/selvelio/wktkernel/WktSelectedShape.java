/*
 * Carries an image, its position polygon, a shape id and a type value; it holds no native handle
 * of its own.
 */
package com.selvelio.wktkernel;

public class WktSelectedShape {

    private WktImage image;
    private WktPolygon pos;
    private int idShape;
    private int type;

    public WktImage getImage() {
        return image;
    }

    public WktPolygon getPos() {
        return pos;
    }

    public int getidShape() {
        return idShape;
    }

    public int getType() {
        return type;
    }

    public WktSelectedShape() {
        super();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * This is the only place the fields are set; arguments of other types make the casts throw
     * ClassCastException.
     */
    private void SetShapeNoRef(Object image, Object pos, int idShape, int type) {


        this.image = (WktImage)image;
        this.pos = (WktPolygon) pos;
        this.idShape = idShape;
        this.type = type;
    }

}
