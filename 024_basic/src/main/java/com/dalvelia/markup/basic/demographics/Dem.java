/*
 * Named integer constants grouped in blocks that start at 0, 16, 32, 48 and 64, with a few members
 * in each block; the class holds no state and no behaviour.
 */
package com.dalvelia.markup.basic.demographics;

public class Dem {

	public static final int Magnification = 0;
	public static final int NMVectorFix = 1;
	public static final int NMVectorVar = 2;
	public static final int NMContent = 3;
	public static final int ECGContent = 17;

	public static final int MGImageLat = 33;
	public static final int MGCad = 34;

	public static final int FrameNumber = 48;
	public static final int FrameLocation = 49;
	public static final int ImageIndex = 50;

	public static final int PatBirthInfo = 64;
	public static final int PatNameSex = 65;

}
