/*
 * Wraps a native font library: the constructor attaches a handle, and AppendFont registers a font
 * file path under a name, such as one of the three name constants. finalize releases nothing on
 * the native side.
 */
package com.selvelio.wktkernel;

public class FontLibrary {
	public static final String kFontNameDefault = "FontDefault";
	public static final String kFontNameKaiTi = "FontKaiTi";
	public static final String kFontNameSongTi = "FontSongTi";
	
	private int ref;

	public FontLibrary() {
		ref = Attach();
	}

	public int getRef() {
		return ref;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}


	public void AppendFont(String fontName, String fontPath) {
		AppendFont(ref, fontName, fontPath);
	}
	
	private native int Attach();
	private native void AppendFont(int ref, String fontName, String fontPath);

}
