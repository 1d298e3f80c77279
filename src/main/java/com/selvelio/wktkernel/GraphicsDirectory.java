/*
 * Directory item for graphics. It asks native code for a thumbnail file name in a given colour,
 * and it creates GraphicsShape objects from this directory's handle.
 */
package com.selvelio.wktkernel;

import android.graphics.Color;

public class GraphicsDirectory extends DirectoryItem {
	public GraphicsDirectory(int ref, boolean addRef) {
		super(ref, addRef);
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	private native String thumbnail(int ref, int rgb24_ref, boolean fill);

	/**
	 * Each channel from 0 to 255 is cast to byte, so 200 is stored as -56; only the WktRGB24
	 * handle reaches native code, and alpha is ignored.
	 */
	public String getThumbnail(int color, boolean fill) {
		WktRGB24 rgb24 = new WktRGB24();
		rgb24.SetRGB24((byte) Color.red(color), (byte) Color.green(color),
				(byte) Color.blue(color));

		String fileName = thumbnail(ref, rgb24.getRef(), fill);
		return fileName;
	}

    private native int CreateShape(int ref);
    
	public GraphicsShape CreateShape() {
		// The resulting GraphicsShape takes the handle as is and detaches it in its own finalize.
		int shape_ref = CreateShape(ref);
		GraphicsShape shape = new GraphicsShape(shape_ref);
		return shape;
	}
}
