/*
 * Reuses Bts decoding and formatting unchanged for a tag's value.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

public class Jpg extends Bts {

	public Jpg(String tagName) {
		super(tagName);
	}
	
	@Override
	public String format(int[] code, Object obj) {
		return super.format(code, obj);
	}

}
