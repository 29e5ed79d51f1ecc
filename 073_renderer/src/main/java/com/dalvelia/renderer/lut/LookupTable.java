package com.dalvelia.renderer.lut;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps the data values of an image (index, 16 bit) to ARGB display colors.
 * <p>
 * The table follows a transfer function ("params" of a preset): "TF" holds "Alpha" [[pos, alpha],
 * ...] and "Color" [[pos, [r, g, b]], ...] with "Alpha Interpolation" and "Color Interpolation"
 * ("Linear" or "Smooth"); "Scope" holds "Range", "Intercept", "Slope" of the data the positions
 * refer to; "Invert" (boolean) inverts the gray; "SpecialLutMode" "VOILUT" takes the gray from the
 * VOI LUT Sequence of the data. A position p stands for the stored value p&middot;(Range-1), the
 * stored value is the data value less the signed offset of the image.
 * <p>
 * The gray is inverted for MONOCHROME1 data, or with a presentation state whose Presentation LUT
 * Shape is INVERSE (DICOM PS3.3 C.11.6).
 */
public class LookupTable implements Cloneable {

	public static final int Size = 0x10000;

	protected int[] rgb;
	protected int bgnd;

	protected LookupTable(int[] rgb, int bgnd) {
		this.rgb = rgb;
		this.bgnd = bgnd;
	}

	/**
	 * @return ARGB by data value
	 */
	public int[] getRgb() {
		return rgb;
	}

	/**
	 * @return color outside the data (transparent)
	 */
	public int getBgnd() {
		return bgnd;
	}

	public LookupTable clone() {
		return new LookupTable(rgb.clone(), bgnd);
	}

	/**
	 * An opaque table, as a single image is shown.
	 *
	 * @param reuse table whose array may be filled again, may be null
	 * @param params transfer function parameters
	 * @param ps presentation state, may be null
	 */
	public static LookupTable createLut(LookupTable reuse, JSONObject params, IInstance inst, DicomObject ps) {
		return createLut(reuse, params, inst, ps, false);
	}

	/**
	 * @param withAlpha true keeps the alpha of the transfer function (a layer over another image),
	 *        false makes the table opaque
	 */
	public static LookupTable createLut(LookupTable reuse, JSONObject params, IInstance inst, DicomObject ps,
			boolean withAlpha) {
		int[] rgb = reuse != null && reuse.rgb.length == Size ? reuse.rgb : new int[Size];

		IValueTrafo vt = inst.getValueTrafo();
		JSONObject scope = params.optJSONObject("Scope");
		int range = scope != null && scope.has("Range") ? scope.getInt("Range") : vt.getOptimizedValueRange();
		int signOffset = vt.getSignedOffset();
		double steps = Math.max(1, range - 1);

		JSONObject tf = params.optJSONObject("TF");
		double[][] alphas = readPoints(tf != null ? tf.optJSONArray("Alpha") : null, false);
		double[][] colors = readPoints(tf != null ? tf.optJSONArray("Color") : null, true);
		boolean alphaSmooth = isSmooth(tf, "Alpha Interpolation");
		boolean colorSmooth = isSmooth(tf, "Color Interpolation");

		int[] voiLut = null;
		int voiFirst = 0;
		int voiMax = 1;
		if ("VOILUT".equals(params.optString("SpecialLutMode", null))) {
			DicomObject lutItem = findVOILut(inst.getDicomObject(), ps);
			if (lutItem != null) {
				int[] desc = lutItem.getInts(Tag.LUTDescriptor);
				voiLut = lutItem.getInts(Tag.LUTData);
				if (desc != null && desc.length >= 3 && voiLut != null && voiLut.length > 0) {
					voiFirst = desc[1];
					voiMax = (1 << desc[2]) - 1;
				} else {
					voiLut = null;
				}
			}
		}

		boolean invert = params.optBoolean("Invert", false) ^ isInverse(inst.getDicomObject(), ps);

		double[] col = new double[3];
		for (int d = 0; d < Size; d++) {
			double p = (d - signOffset) / steps;
			double a = interpolate(alphas, p, 0, alphaSmooth);
			int r, g, b;
			if (voiLut != null) {
				// VOI LUT input is the output of the modality rescale
				int idx = (int) Math.round(vt.st2re(d - signOffset)) - voiFirst;
				idx = Math.max(0, Math.min(voiLut.length - 1, idx));
				r = g = b = (int) Math.round(255.0 * voiLut[idx] / voiMax);
			} else {
				for (int c = 0; c < 3; c++) {
					col[c] = interpolate(colors, p, c, colorSmooth);
				}
				r = (int) Math.round(col[0]);
				g = (int) Math.round(col[1]);
				b = (int) Math.round(col[2]);
			}
			if (invert) {
				r = 255 - r;
				g = 255 - g;
				b = 255 - b;
			}
			int alpha = withAlpha ? (int) Math.round(255.0 * a) : 255;
			rgb[d] = (clamp(alpha) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
		}
		return new LookupTable(rgb, 0);
	}

	protected static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	/**
	 * @return points sorted as given: position, then value(s); alpha 0..1, colors 0..255
	 */
	protected static double[][] readPoints(JSONArray arr, boolean color) {
		if (arr == null || arr.length() == 0) {
			// without points: full ramp (gray from black to white, alpha from 0 to 1)
			return color ? new double[][] { { 0, 0, 0, 0 }, { 1, 255, 255, 255 } } : new double[][] { { 0, 0 }, { 1, 1 } };
		}
		double[][] pts = new double[arr.length()][];
		for (int i = 0; i < arr.length(); i++) {
			JSONArray pt = arr.getJSONArray(i);
			if (color) {
				JSONArray c = pt.getJSONArray(1);
				pts[i] = new double[] { pt.getDouble(0), c.getDouble(0), c.getDouble(1), c.getDouble(2) };
			} else {
				pts[i] = new double[] { pt.getDouble(0), pt.getDouble(1) };
			}
		}
		return pts;
	}

	protected static boolean isSmooth(JSONObject tf, String key) {
		if (tf == null || !tf.has(key)) {
			return false;
		}
		Object mode = tf.get(key);
		if (mode instanceof JSONArray) {
			mode = ((JSONArray) mode).length() > 0 ? ((JSONArray) mode).get(0) : null;
		}
		return "Smooth".equals(mode);
	}

	/**
	 * Piecewise interpolation of value index c (after the position) at p; constant outside the
	 * points.
	 */
	protected static double interpolate(double[][] pts, double p, int c, boolean smooth) {
		if (p <= pts[0][0]) {
			return pts[0][c + 1];
		}
		int last = pts.length - 1;
		if (p >= pts[last][0]) {
			return pts[last][c + 1];
		}
		int i = 0;
		while (pts[i + 1][0] < p) {
			i++;
		}
		double span = pts[i + 1][0] - pts[i][0];
		double t = span > 0 ? (p - pts[i][0]) / span : 1.0;
		if (smooth) {
			t = t * t * (3 - 2 * t);
		}
		return pts[i][c + 1] + t * (pts[i + 1][c + 1] - pts[i][c + 1]);
	}

	/**
	 * @return the VOI LUT of the presentation state (Softcopy VOI LUT), else that of the image
	 */
	protected static DicomObject findVOILut(DicomObject dcm, DicomObject ps) {
		if (ps != null) {
			DicomElement soft = ps.get(Tag.SoftcopyVOILUTSequence);
			if (soft != null && soft.countItems() > 0) {
				DicomElement seq = soft.getDicomObject(0).get(Tag.VOILUTSequence);
				if (seq != null && seq.countItems() > 0) {
					return seq.getDicomObject(0);
				}
			}
		}
		DicomElement seq = dcm.get(Tag.VOILUTSequence);
		return seq != null && seq.countItems() > 0 ? seq.getDicomObject(0) : null;
	}

	/** (2050,0020) Presentation LUT Shape */
	protected static final int PresentationLUTShape = 0x20500020;

	protected static boolean isInverse(DicomObject dcm, DicomObject ps) {
		if (ps != null && ps.contains(PresentationLUTShape)) {
			return "INVERSE".equals(ps.getString(PresentationLUTShape));
		}
		return "MONOCHROME1".equals(dcm.getString(Tag.PhotometricInterpretation));
	}
}
