/*
 * Decodes a tag's value bytes as one little-endian integer and prints it after the base tag
 * prefix.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Int extends KretzTag {

	public Int(String tagName) {
		super(tagName);
	}
	
	@Override
	public Object create(byte[] buff, int from, int to) {
		int num = 0;
		for(int i = 0; i<to-from; i++) {
			// Byte i goes to bit 8*i, so bytes 0x01 0x02 give 1 + 512 = 513; the 0xFF mask stops
			// sign extension.
			num += (buff[from+i] & 0xFF) << (i*8);
		}
		return new Integer(num);
	}
	
	@Override
	public String format(int[] code, Object obj) {
		return super.format(code, obj) + ((Integer)obj).intValue();
	}

}
