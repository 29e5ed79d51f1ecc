/*
 * Decodes a tag's value into an int array and prints its count, a type label for unnamed tags, and
 * at most six padded values.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Ints extends KretzTag {
	
	protected static final String paddInt = "   ";

	public Ints(String tagName) {
		super(tagName);
	}

	@Override
	public Object create(byte[] buff, int from, int to) {
		int len = to-from;
		// Bytes beyond a multiple of four are dropped, so 10 bytes give 2 ints.
		int[] ints = new int[len/4];
		for( int i = 0; i < ints.length; i++ ) {
			ints[i] = parseInt( buff, from + i*4 );
		}
		return ints;
	}
	
	@Override
	public String format(int[] code, Object obj) {
		int[] cont = (int[]) obj;
		
		int len = Math.min( cont.length, 6 );
		StringBuilder builder = new StringBuilder();
		// With more than six values, the first three and last three are printed around "...", so
		// 10 values show indices 0-2 and 7-9.
		if (len >= cont.length) {
			for( int i = 0; i < cont.length; i++) {
				builder.append(padd(cont[i]) + " ");
			}
		} else {
			for( int i = 0; i < len/2; i++) {
				builder.append(padd(cont[i]) + " ");
			}
			builder.append("... ");
			for(int i = cont.length - len/2; i < cont.length; i++)
				builder.append(padd(cont[i]) + " ");
		}
		
		String format = tagName != null ? "" : "INTEGER(4)  ";
		return super.format( code, obj ) + formatLength(cont.length) + format + builder.toString();
			
	}
	
	/**
	 * Left-pads to three characters, so 7 becomes "  7"; longer numbers are returned unchanged.
	 */
	protected String padd( int v) {
		String s = Integer.toString(v);
		if (s.length() >= paddInt.length())
			return s;
		else
			return paddInt.substring(s.length()) + s;
	}

}
