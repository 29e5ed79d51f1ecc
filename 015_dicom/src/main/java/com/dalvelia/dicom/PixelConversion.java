/*
 * Stores a shift and an offset that are set together; only the shift has a getter.
 */
package com.dalvelia.dicom;

public class PixelConversion 
{
	protected int shift;
	protected int offset;
	public void setShiftAndOffset(int shift, int offset) 
	{
		this.shift = shift;
		this.offset = offset;		
	}
	
	public int getShift() {
		return shift;
	}
}
