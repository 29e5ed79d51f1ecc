/*
 * Represents one TIFF directory entry whose value is either decoded at once from the 4-byte value
 * field or left pending until the parser reads it from its offset.
 */
package com.dalvelia.data.nondicom.svs.tiff;

import java.io.IOException;

public class TiffEntry implements Comparable<TiffEntry>
{
	protected TiffTag tag;
	protected TiffType typ;

	protected long adr;
	protected int len;
	protected Object val;

	public TiffEntry(TiffTag tag, TiffType typ, long adr, int len)
	{
		this.tag = tag;
		this.typ = typ;
		// If count times the type's byte size exceeds 4, adr is the value's offset and len its
		// count, so the entry is pending; 2 SHORTs (4 bytes) are decoded inline, while 3 SHORTs (6
		// bytes) are not.
		if (typ.getBytesPerValue() * len > 4)
		{
			this.adr = adr;
			this.len = len;
		}
		else
		{
			this.val = typ.convert((int)(adr & 0xFFFFFFFF));
		}
	}

	public void setValue(byte[] bits, boolean isLe) throws IOException
	{
		// Decodes the bytes read at adr, and zeroing len clears the pending state.
		val = tag.convert(typ, bits, len, isLe);
		len = 0;
	}

	public Object getValue()
	{
		return val;
	}

	public boolean isPending()
	{
		if (len != 0) return true;
		return false;
	}

	public int compareTo(TiffEntry o)
	{
		// Orders by value offset, so pending entries come out in file order.
		return (int)(adr - o.adr);
	}

	public String toString()
	{
		if (isPending()) return tag.name() + " @" + Long.toHexString(adr) + " ("+ len + ")";
		else return tag.name() + " [" + val + "]";
	}
}
