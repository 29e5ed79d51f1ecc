/*
 * A mask whose bricks are reached through a smooth-mask brick iterator, under the identifier
 * "smoothmasks".
 */
package com.dalvelia.seg;

public interface ISmoothMask extends IMask
{
	public static String identifier = "smoothmasks";
	public ISmoothMaskBrickIterator getBrickIterator();
}
