/*
 * A brick with a type that yields either one byte label or an array of labels.
 */
package com.dalvelia.seg;

public interface ILabelBrick
{
	public int getType();
	public byte getLabel();
	public byte[] getLabels();
}
