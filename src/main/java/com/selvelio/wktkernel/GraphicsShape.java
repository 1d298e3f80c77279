/*
 * Wraps a native shape handle that it takes from its creator and detaches in finalize when
 * non-zero. Each getter and setter passes that handle to one native accessor. Colours cross the
 * native boundary as WktRGB24 objects and are converted to and from Android colour ints here.
 */
package com.selvelio.wktkernel;

import android.graphics.Color;

public class GraphicsShape {
	private int ref;

	public int getRef() {
		return ref;
	}

	/**
	 * Stores the handle as given; no native reference is added here, yet finalize will detach it.
	 */
	public GraphicsShape(int ref) {
		this.ref = ref;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		if (ref != 0) {
			Detach(ref);
		}
	}

	private native int Detach(int ref);
	private native int width(int ref);
	private native int height(int ref);

	private native void set_fill_color(int ref, int rgb24_ref);
	// 返回 WktRGB24 对象
	private native Object fill_color(int ref);

	private native void set_border_thickness(int ref, float thickness);
	private native float border_thickness(int ref);

	private native void set_fill(int ref, boolean fill);
	private native boolean fill(int ref);

	public void setFillColor(int color) {
		// Channels are cast to byte, so values over 127 turn negative, and the alpha of color is
		// not stored.
		WktRGB24 rgb24 = new WktRGB24();
		rgb24.SetRGB24((byte) Color.red(color), (byte) Color.green(color),
				(byte) Color.blue(color));
		set_fill_color(ref, rgb24.getRef());
	}

	public int getFillColor() {
		WktRGB24 rgb24 = (WktRGB24) fill_color(ref);
		// Color.rgb always sets alpha to 0xFF, so a colour set as 0x80FF0000 reads back as
		// 0xFFFF0000.
		int color = Color.rgb(rgb24.getR(), rgb24.getG(), rgb24.getB());
		return color;
	}

	public void setBorderThickness(float thickness) {
		set_border_thickness(ref, thickness);
	}

	public float getBorderThickness() {
		float t = border_thickness(ref);
		return t;
	}

	public void setFill(boolean fill) {
		set_fill(ref, fill);
	}

	public boolean getFill() {
		boolean fill = fill(ref);
		return fill;
	}

	public int getWidth() {
		int w = width(ref);
		return w;
	}

	public int getHeight() {
		int h = height(ref);
		return h;
	}
}
