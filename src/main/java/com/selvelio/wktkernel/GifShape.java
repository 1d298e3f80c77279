/*
 * AVShape subclass that only forwards its handle and flag to the parent constructor.
 */
package com.selvelio.wktkernel;

public class GifShape extends AVShape{
	public GifShape(int ref, boolean addRef) {
		super(ref, addRef);
	}
}
