/*
 * A label mask that yields an iterator over its visible bricks and its list of id-to-label
 * mappings.
 */
package com.dalvelia.seg;

import java.util.List;

public interface ILabelMask 
{
	public ILabelBrickIterator getVisibleBrickIterator();
	public List<ILabelMapping> getMapping();
}
