/*
 * Java wrapper around a native text shape held as an int handle; each property getter and setter
 * forwards to a native call on it, converting colours between Android ARGB ints and WktRGB24. The
 * constructor can take a reference, and finalize releases one. Preview images arrive through
 * OnPreivewChanged and are queued on a Handler, which hands the bitmap to the registered
 * TextShapeListener.
 */
package com.selvelio.wktkernel;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

public class TextShape {
	public int getRef() {
		return ref;
	}

	private int ref;
	final int kMessagePreviewChanged = 1;
	public TextShape(int ref, boolean addRef) {
		this.ref = ref;
		// A zero handle never takes a reference; when addRef is false the wrapper adopts a
		// reference the caller already owns.
		if (addRef && ref != 0) {
			AddRef(this.ref);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (ref != 0) {
			Release(ref);
		}
	}

	public void AddRef() {
		AddRef(ref);
	}

	public void Release() {
		Release(ref);
	}

	public void setEditMode(boolean edit, Whiteboard whiteboard, WktPolygon plg) {
		// The native call gets both handles and may return a replacement polygon; if so it goes to
		// plg.Assign, and on null plg is left as it was.
		WktPolygon after = (WktPolygon) set_edit_mode(ref, edit,
				whiteboard.getRef(), plg.getRef());
		if (after != null)
			plg.Assign(after);
	}

	public boolean getEditMode() {
		return edit_mode(ref);
	}

	public void setText(String text) {
		set_text(ref, text);
	}

	public String getText() {
		String text = text(ref);
		return text;
	}

	public void setFontName(String name) {
		set_font_name(ref, name);
	}

	public String getFontName() {
		String fontName = font_name(ref);
		return fontName;
	}

	public void setBold(boolean bold) {
		set_bold(ref, bold);
	}

	public boolean getBold() {
		return bold(ref);
	}

	public void setItalic(boolean italic) {
		set_italic(ref, italic);
	}

	public boolean getItalic() {
		return italic(ref);
	}

	public void setColor(int color) {
		WktRGB24 rgb24 = new WktRGB24();
		// Only red, green and blue are passed on, so alpha is dropped: 0x80336699 sends 0x33,
		// 0x66, 0x99.
		rgb24.SetRGB24((byte) Color.red(color), (byte) Color.green(color),
				(byte) Color.blue(color));
		set_color(ref, rgb24.getRef());
	}

	public int getColor() {
		WktRGB24 rgb24 = (WktRGB24) color(ref);
		// Color.rgb always gives full alpha, so a colour set with transparency reads back opaque.
		int color = Color.rgb(rgb24.getR(), rgb24.getG(), rgb24.getB());
		return color;
	}

	public WktSize getSize(Whiteboard whiteboard) {
		WktSize sz = (WktSize) size(ref, whiteboard.getRef());
		return sz;
	}

	/**
	 * These methods map between an index into the native font-size table, its display name and its
	 * numeric size.
	 */
	public int getFontSizeCount() {
		return GetFontSizeCount(ref);
	}

	public String getFontSizeNameByIndex(int index) {
		return GetFontSizeNameByIndex(ref, index);
	}

	public int getFontSizeNumByIndex(int index) {
		return GetFontSizeNumByIndex(ref, index);
	}

	public int getFontSizeIndexByNum(int num) {
		return GetFontSizeIndexByNum(ref, num);
	}

	public void setFontSizeNum(int num) {
		set_font_size_num(ref, num);
	}

	public int getFontSizeNum() {
		return font_size_num(ref);
	}
	
	public interface TextShapeListener {
		public void OnPreviewChanged(Bitmap image);
	}
	
	private TextShapeListener listener = null;
	
	public void setListener(TextShapeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Queues the image instead of calling the listener directly, so the callback runs on the
	 * Handler's thread; with no listener, nothing is queued.
	 */
	private void OnPreivewChanged(Object image) {
		if (listener != null) {
			Message msg = new Message();
			msg.what = kMessagePreviewChanged;
			msg.obj = image;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * The no-argument constructor binds this Handler to the Looper of the thread that created the
	 * TextShape.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case kMessagePreviewChanged: {
				WktImage _image = (WktImage) msg.obj;
				// The field is read once into a local because setListener may change it after the
				// message was queued; the null check covers a listener cleared in the meantime.
				TextShapeListener current = listener;
				if (current != null)
					current.OnPreviewChanged(_image.getBitmap());
			}
				break;
			default:
				break;
			}
		}
	};

	private native int AddRef(int ref);
	private native int Release(int ref);
	private native void set_edit_mode(int ref, boolean edit);
	private native boolean edit_mode(int ref);
	private native boolean italic(int ref);
	private native void set_italic(int ref, boolean italic);
	private native boolean bold(int ref);
	private native void set_bold(int ref, boolean bold);
	private native int font_size_num(int ref);
	private native void set_font_size_num(int ref, int num);
	private native void set_text(int ref, String text);
	private native String text(int ref);

	private native String font_name(int ref);
	private native void set_font_name(int ref, String name);

	private native void set_color(int ref, int color);
	private native Object color(int ref);

	private native int GetFontSizeCount(int ref);
	private native String GetFontSizeNameByIndex(int ref, int index);
	private native int GetFontSizeNumByIndex(int ref, int index);
	private native int GetFontSizeIndexByNum(int ref, int num);

	private native Object size(int ref, int whiteboard);
	private native Object set_edit_mode(int ref, boolean edit, int whiteboard, int plg);
}
