/*
 * Plain holder for a background pattern number with its image path and thumbnail path; Init stores
 * dir as fileName.
 */
package com.selvelio.wktkernel;

public class WktBackgroundPattern {
	public int pattern;
	public String fileName;
	public String thumbnail;
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public void Init(int pattern, String dir, String thumbnail) {
		this.pattern = pattern;
		this.fileName = dir;
		this.thumbnail = thumbnail;
	}
} // end WktBackgroundPattern.
