/*
 * A mask brick held as int words, with set and clear for single bits, and word-wise or, and,
 * subtract, copy, invert, equality and intersection against another int array.
 */
package com.dalvelia.seg;

public interface IBitMaskBrick extends IMaskBrick
{
	public static final int FullBits = 0xFFFFFFFF;
	public static final int EmptyBits = 0x0;
	public void set(int bit);
	public void clear(int bit);
	public int[] getMask();
	public void or(int[] b);
	public void and(int[] b);
	public void sub(int[] b);
	public void copy(int[] b);
	public void invert();
	public boolean equals(int idx, int[] b);
	public boolean intersects(int[] b);
}
