/*
 * A mask brick held as a byte array, where FullBits is 0xFF, with per-index get and set, or,
 * subtract, copy, invert and a count of zeros.
 */
package com.dalvelia.seg;

public interface ISmoothMaskBrick extends IMaskBrick
{
	public static final int FullBits = 0xFF;
	public static final int EmptyBits = 0x0;
	public void set(int idx, byte b);
	public byte getByte(int idx);
	public byte[] getMask();
	public void or(byte[] b);
	public void sub(byte[] b);
	public void copy(byte[] b);
	public void invert();
	public int countZeros();
}
