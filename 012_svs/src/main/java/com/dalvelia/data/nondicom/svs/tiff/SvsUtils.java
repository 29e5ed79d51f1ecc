/*
 * Provides byte-order-aware readers for 16- and 32-bit values, plus text helpers for debug output
 * of TIFF bytes and entries.
 */
package com.dalvelia.data.nondicom.svs.tiff;

import java.util.List;

public class SvsUtils
{
	public static final String AdrSpace = "        ";

	/**
	 * Bytes 0x34 0x12 give 0x1234 little-endian and 0x3412 big-endian; results from 0x8000 up come
	 * back negative, which is why callers mask with 0xFFFF.
	 */
	public static short readShort(byte[] b, int i, boolean isLe)
	{
		if (isLe)
		{
			return (short)((b[i] & 0xFF) | ((b[i+1] & 0xFF) << 8));
		}
		return (short)(((b[i] & 0xFF) << 8) | (b[i+1] & 0xFF));
	}

	/**
	 * Same for four bytes, with no unsigned widening, so ff ff ff ff reads as -1.
	 */
	public static int readInt(byte[] b, int i, boolean isLe)
	{
		if (isLe)
		{
			return ((b[i]   & 0xFF)      ) |
				   ((b[i+1] & 0xFF) <<  8) |
				   ((b[i+2] & 0xFF) << 16) |
				   ((b[i+3] & 0xFF) << 24);
		}
		return    ((b[i]   & 0xFF) << 24) |
				  ((b[i+1] & 0xFF) << 16) |
				  ((b[i+2] & 0xFF) << 8) |
				  ((b[i+3] & 0xFF));
	}

	public static String hdr()
	{
		return "| Tag | Typ |  Length   |  Adress   |";
	}
	
	/**
	 * Formats l bytes from offset i as space-separated lowercase hex, so 0x0a and 0xff give "0a
	 * ff"; an l of 0 gives an empty string.
	 */
	public static String dbg(byte[] b, int i, int l)
	{
		StringBuilder buf = new StringBuilder();
		int p = 0;
		while (p < l)
		{
			buf.append(String.format("%02x", b[i + p++] & 0xFF));
			if (p < l) buf.append(" ");
		}
		return buf.toString();
	}

	public static String dbg(List<TiffEntry> entries)
	{
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < entries.size(); i++)
		{
			buffer.append("         " + entries.get(i) + "\n");
		}
		return buffer.toString();
	}
}
