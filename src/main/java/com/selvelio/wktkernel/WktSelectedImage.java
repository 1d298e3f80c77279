/*
 * Carries an image, its position polygon and an image id; it holds no native handle of its own.
 */
package com.selvelio.wktkernel;

public class WktSelectedImage {

    private WktImage image;
    private WktPolygon pos;
    private int idImage;

    public WktImage getImage() {
        return image;
    }

    public WktPolygon getPos() {
        return pos;
    }

    public int getIdImage() {
        return idImage;
    }

    public WktSelectedImage() {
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
    private void SetImageNoRef(Object image, Object pos, int idImage) {
        this.image = (WktImage)image;
        this.pos = (WktPolygon) pos;
        this.idImage = idImage;
    }

}
