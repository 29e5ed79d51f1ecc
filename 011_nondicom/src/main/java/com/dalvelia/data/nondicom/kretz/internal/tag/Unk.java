package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Unk extends KretzTag {

	public Unk(String tagName) {
		super(tagName);
	}

	@Override
	public Object create(byte[] buff, int from, int to) {
		byte[] b = new byte[to-from];
		System.arraycopy(buff, from, b, 0, to-from);
		return b;
	}

	@Override
	public String format(int[] code, Object obj) {
		StringBuffer ret = new StringBuffer();
		byte[] b = (byte[]) obj;
		int len = b.length;
		ret.append(super.format(code, obj));
		ret.append(formatLength(len));
		ret.append(formatBytes(b));
		ret.append(" "); ret.append(formatAscii(b));
		ret.append(" "); ret.append(formatFloat(b));
		ret.append(" "); ret.append(formatDouble(b));
		ret.append(" "); ret.append(formatShort(b));
		ret.append(" "); ret.append(formatInt(b));
		return new String(ret.toString());
	}
	
	protected String formatBytes(byte[] b) {
		int maxBytes = 17;
		StringBuffer str = new StringBuffer();
		str.append("[");
		
		if (b.length < maxBytes) {
			for (int i = 0; i < maxBytes; i++) {
				if (i < b.length)
					str.append(padd(b[i]) + " ");
				else
					str.append("   ");
			}
		} else {
			for (int i = 0; i < (maxBytes-1)/2; i++)
				str.append(padd(b[i]) + " ");
			str.append(".. ");
			for (int i = b.length-(maxBytes-1)/2; i < b.length; i++)
				str.append(padd(b[i]) + " ");
		}
		
		str.deleteCharAt(str.length()-1);
		str.append("]");
		return str.toString();
	}
	
	protected String padd(byte b) {
		int v = b & 0xFF;
		if (v < 16) return "0" + Integer.toHexString(v);
		else		return Integer.toHexString(v);
	}
	
	protected String formatAscii(byte[] b) {
		int maxBytes = 24;
		StringBuffer str = new StringBuffer();
		str.append("[");
		
		if (b.length < maxBytes) {
			for (int i = 0; i < maxBytes; i++) {
				if (i < b.length)
					str.append(esc(b[i]));
				else
					str.append(' ');
			}
		} else {
			for (int i = 0; i < maxBytes/2-1; i++)
				str.append(esc(b[i]));
			str.append("  ");
			for (int i = b.length-(maxBytes/2-1); i < b.length; i++)
				str.append(esc(b[i]));
		}
		
		str.append("]");
		return str.toString();
	}
	
	protected char esc(byte b) {
		char c = (char) b;
		if (Character.isISOControl(c)) return '\u0000';
		else						return c;
	}
	
	protected String formatFloat(byte[] b) {
		if (b.length%4 != 0) return "";
		int max = Math.min(b.length/4, 8);
		StringBuffer str = new StringBuffer();
		str.append("F[");
		for (int i = 0; i < max; i++)
			str.append(parseFloat(b, i*4) + " ");
		if (max < b.length/4)	str.append("...");
		else					str.deleteCharAt(str.length()-1);
		str.append("]");
		return str.toString();
	}
	
	protected String formatDouble(byte[] b) {
		if (b.length%8 != 0) return "";
		int max = Math.min(b.length/8, 8);
		StringBuffer str = new StringBuffer();
		str.append("D[");
		for (int i = 0; i < max; i++)
			str.append(parseDouble(b, i*8) + " ");
		if (max < b.length/8)	str.append("...");
		else					str.deleteCharAt(str.length()-1);
		str.append("]");
		return str.toString();
	}
	
	protected String formatShort(byte[] b) {
		if (b.length%2 != 0) return "";
		int max = Math.min(b.length/2, 8);
		StringBuffer str = new StringBuffer();
		str.append("S[");
		for (int i = 0; i < max; i++)
			str.append(parseShort(b, i*2) + " ");
		if (max < b.length/2)	str.append("...");
		else					str.deleteCharAt(str.length()-1);
		str.append("]");
		return str.toString();
	}
	
	protected String formatInt(byte[] b) {
		if (b.length%4 != 0) return "";
		int max = Math.min(b.length/4, 8);
		StringBuffer str = new StringBuffer();
		str.append("I[");
		for (int i = 0; i < max; i++)
			str.append(parseInt(b, i*4) + " ");
		if (max < b.length/4)	str.append("...");
		else					str.deleteCharAt(str.length()-1);
		str.append("]");
		return str.toString();
	}

}
