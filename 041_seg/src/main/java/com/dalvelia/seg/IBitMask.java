/*
 * A mask that offers a bit-brick iterator and a line iterator, under the identifier "bitmasks".
 */
package com.dalvelia.seg;

public interface IBitMask extends IMask
{
	public static String identifier = "bitmasks";
	public IBitMaskBrickIterator getBrickIterator();
	public IMaskLineIterator getLineIterator();
}
