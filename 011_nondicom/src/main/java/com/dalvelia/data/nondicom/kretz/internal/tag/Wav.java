/*
 * Parses a fixed-layout compression header from a tag's bytes into an Info record, then prints
 * every field after the base tag prefix. create moves one cursor forward from 'from' through a
 * 13-byte text header, 10 raw bytes, and a fixed run of 4-byte ints and 2-byte short arrays. It
 * reads 255 bytes whatever 'to' is, so the range must hold that many. format prints the fields
 * back in the same order.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Wav extends KretzTag {
	
	/**
	 * Fields are in read order; create sets the array lengths to 6, 42 and 42.
	 */
	public static class Info {
		public String header;
		public byte[] unknown;
		
		public int d0X;
		public int d0Y;
		public int d0Z;
		public int d0F;
		public int d1X;
		public int d1Y;
		public int d1Z;
		public short[] d1D;
		public int d2X;
		public int d2Y;
		public int d2Z;
		public short[] d2D;
		public int d3X;
		public int d3Y;
		public int d3Z;
		public short[] d3D;
	}

	public Wav(String tagName) {
		super(tagName);
	}

	@Override
	public Object create(byte[] buff, int from, int to) {
		Info inf = new Info();
		int pos = from;
		
		// The header takes as many bytes as the 13-character literal and is decoded with the
		// platform default charset.
		int len = "WTCompression".length();
		inf.header = new String(buff,pos,len); pos+=len;
		
		len = 10;
		inf.unknown = new byte[len];
		System.arraycopy(buff, pos, inf.unknown,0, len); pos+=len;
		
		// Seven ints in a row follow, d0X through d1Z, 28 bytes in all.
		inf.d0X = parseInt(buff, pos); pos+=4;
		inf.d0Y = parseInt(buff, pos); pos+=4;
		inf.d0Z = parseInt(buff, pos); pos+=4;
		inf.d0F = parseInt(buff, pos); pos+=4;
		inf.d1X = parseInt(buff, pos); pos+=4;
		
		inf.d1Y = parseInt(buff, pos); pos+=4;
		inf.d1Z = parseInt(buff, pos); pos+=4;
		inf.d1D = new short[6];
		for (int i = 0; i < inf.d1D.length; i++) {
			inf.d1D[i] = parseShort(buff, pos);
			pos+=2;
		}
		
		inf.d2X = parseInt(buff, pos); pos+=4;
		inf.d2Y = parseInt(buff, pos); pos+=4;
		inf.d2Z = parseInt(buff, pos); pos+=4;
		inf.d2D = new short[42];
		for (int i = 0; i < inf.d2D.length; i++) {
			inf.d2D[i] = parseShort(buff, pos);
			pos+=2;
		}
		
		inf.d3X = parseInt(buff, pos); pos+=4;
		inf.d3Y = parseInt(buff, pos); pos+=4;
		inf.d3Z = parseInt(buff, pos); pos+=4;
		inf.d3D = new short[42];
		for (int i = 0; i < inf.d3D.length; i++) {
			inf.d3D[i] = parseShort(buff, pos);
			pos+=2;
		}
		
		
		return inf;
	}

	@Override
	public String format(int[] code, Object obj) {
		Info inf = (Info) obj;
		StringBuilder sb = new StringBuilder();
		sb.append("<" + inf.header + "> ");
		sb.append("< ");
		for (int i = 0; i < inf.unknown.length; i++) {
			// Each unknown byte prints unsigned with three digits, so byte -1 shows as 255 and 5
			// shows as 005.
			sb.append(String.format("%03d ", inf.unknown[i] & 0xFF));
		}
		sb.append("> ");
			
		sb.append("<" + inf.d0X +","+inf.d0Y+","+inf.d0Z+"> ");
		// d0F is printed with a volume-count label.
		sb.append("< #Vols: " + inf.d0F + "> ");
		sb.append("<" + inf.d1X +","+inf.d1Y+","+inf.d1Z+"> ");
		sb.append("< ");
		for (int i = 0; i < inf.d1D.length; i++)
			sb.append(inf.d1D[i]+" ");
		sb.append("> ");
		
		sb.append("<" + inf.d2X +","+inf.d2Y+","+inf.d2Z+"> ");
		// Each 42-element array is printed after its length in parentheses.
		sb.append("("+inf.d2D.length+") < ");
		for (int i = 0; i < inf.d2D.length; i++)
			sb.append(inf.d2D[i]+" ");
		sb.append("> ");
		
		sb.append("<" + inf.d3X +","+inf.d3Y+","+inf.d3Z+"> ");
		sb.append("("+inf.d3D.length+") < ");
		for (int i = 0; i < inf.d3D.length; i++)
			sb.append(inf.d3D[i]+" ");
		sb.append("> ");
		
		return super.format(code, obj) + sb.toString();
	}

}
