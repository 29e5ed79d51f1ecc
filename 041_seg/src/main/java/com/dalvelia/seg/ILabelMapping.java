/*
 * Pairs a string id with an integer label, as used by a label mask's mapping list.
 */
package com.dalvelia.seg;

public interface ILabelMapping 
{
	public String getId();
	public int getLabel();
}
