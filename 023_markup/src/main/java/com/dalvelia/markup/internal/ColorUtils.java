package com.dalvelia.markup.internal;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Color conversions of DICOM color values.
 */
public class ColorUtils {

	/** D50 reference white of the DICOM (ICC profile connection space) CIELab values. */
	private static final double[] White = { 0.9642, 1.0, 0.8249 };

	/**
	 * DICOM CIELab (PS3.3 C.10.7.1.1): L* 0..100 and a*, b* -128..127 scaled to 0..0xFFFF, for
	 * example {0xFFFF, 0x8080, 0x8080} is white.
	 */
	public static Color getRGBfromCIELab(int[] lab) {
		double l = lab[0] * 100d / 0xFFFF;
		double a = lab[1] * 255d / 0xFFFF - 128;
		double b = lab[2] * 255d / 0xFFFF - 128;
		double fy = (l + 16) / 116;
		double[] f = { fy + a / 500, fy, fy - b / 200 };
		float[] xyz = new float[3];
		for (int i = 0; i < 3; i++) {
			double t = f[i] > 6d / 29 ? f[i] * f[i] * f[i] : 3 * (6d / 29) * (6d / 29) * (f[i] - 4d / 29);
			xyz[i] = (float) Math.max(0, White[i] * t);
		}
		// The JDK's CIE XYZ space is the D50 connection space, so it adapts to sRGB itself.
		float[] rgb = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ).toRGB(xyz);
		return new Color(rgb[0], rgb[1], rgb[2]);
	}
}
