package com.dalvelia.renderer.lut;

import com.dalvelia.dicom.IHistogram;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.ImageSetLoadedSync;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fits transfer functions (see {@link LookupTable} for their form) to the data of an instance.
 */
public class TransferFunction {

	/**
	 * Waits for the pixels of the instance, asking for them when they are not loaded yet, so a preset
	 * sent before them is fitted at once.
	 *
	 * @return lowest and highest stored value of the pixels, null when there are none
	 */
	public static int[] computeMinMax(IInstance inst) {
		if (inst == null) {
			return null;
		}
		if (inst.getPixelContainer() == null) {
			new ImageSetLoadedSync(Collections.singletonList(inst)).waitForCompletion();
		}
		IPixelContainer pix = inst.getPixelContainer();
		if (pix == null) {
			return null;
		}
		IHistogram histo;
		try {
			histo = pix.getHistogram(inst);
		} catch (RuntimeException e) {
			// a volume has no histogram while pixels of its instances are missing
			return null;
		}
		if (histo == null) {
			// pixels without a histogram (8 bit, colour, whole-slide images): all stored values, as
			// adjustParams spans them without min/max
			IValueTrafo vt = inst.getValueTrafo();
			int steps = Math.max(1, vt.getOptimizedValueRange() - 1);
			int lo = vt.hasSignedOffset() ? -(steps + 1) / 2 : 0;
			return new int[] { lo, lo + steps };
		}
		return new int[] { histo.getMinValue(), histo.getMaxValue() };
	}

	/**
	 * @param tf a preset, its parameters under "params"
	 * @return a copy fitted to the instance
	 */
	public static JSONObject adjustPreset(int[] minMax, JSONObject tf, IInstance inst) {
		JSONObject mod = JSONUtil.clone(tf);
		if (mod.has("params")) {
			mod.put("params", adjustParams(minMax, mod.getJSONObject("params"), inst));
		}
		return mod;
	}

	/**
	 * Moves the positions of the parameters into the value range of the instance: a scope of other
	 * data is mapped through the rescaled values, parameters without scope span the window of the
	 * instance (policy "auto") or else the pixels from lowest to highest value (all values without
	 * minMax).
	 *
	 * @return a copy with the scope of the instance
	 */
	public static JSONObject adjustParams(int[] minMax, JSONObject params, IInstance inst) {
		JSONObject mod = JSONUtil.clone(params);
		IValueTrafo vt = inst.getValueTrafo();
		int range = vt.getOptimizedValueRange();
		double steps = Math.max(1, range - 1);
		JSONObject scope = mod.optJSONObject("Scope");
		JSONObject tf = mod.optJSONObject("TF");
		if (tf != null) {
			if (scope != null && scope.has("Range")) {
				double fromSteps = Math.max(1, scope.getInt("Range") - 1);
				double intercept = scope.optDouble("Intercept", 0.0);
				double slope = scope.optDouble("Slope", 1.0);
				// position -> rescaled value of the preset's data -> stored value of the instance
				for (String key : new String[] { "Alpha", "Color" }) {
					JSONArray pts = tf.optJSONArray(key);
					for (int i = 0; pts != null && i < pts.length(); i++) {
						JSONArray pt = pts.getJSONArray(i);
						double re = pt.getDouble(0) * fromSteps * slope + intercept;
						pt.put(0, vt.re2st(re) / steps);
					}
				}
			} else {
				double lo = minMax != null ? minMax[0] : (vt.hasSignedOffset() ? -0.5 * steps : 0.0);
				double hi = minMax != null ? minMax[1] : lo + steps;
				// a preset of policy "auto" stands for the window of the instance, the "LutIdx"-th of
				// several (rescaled values, center-width/2 .. center+width/2)
				double[] cw = scope != null && "auto".equals(scope.optString("Policy"))
						? DcmValue.getWindowCenterWidth(inst.getDicomObject(), mod.optInt("LutIdx", 0)) : null;
				if (cw != null) {
					lo = vt.re2st(cw[0] - cw[1] / 2);
					hi = vt.re2st(cw[0] + cw[1] / 2);
				}
				for (String key : new String[] { "Alpha", "Color" }) {
					JSONArray pts = tf.optJSONArray(key);
					for (int i = 0; pts != null && i < pts.length(); i++) {
						JSONArray pt = pts.getJSONArray(i);
						pt.put(0, (lo + pt.getDouble(0) * (hi - lo)) / steps);
					}
				}
			}
		}
		if (scope == null) {
			mod.put("Scope", scope = new JSONObject());
		}
		scope.put("Range", range);
		scope.put("Intercept", vt.st2re(0));
		scope.put("Slope", vt.st2re(1) - vt.st2re(0));
		return mod;
	}

	/**
	 * @return a copy whose scope tells the rescaled values of positions 0 and 1 ("MinValue",
	 *         "MaxValue"), as the transfer function editor shows them
	 */
	public static JSONObject normalize(JSONObject params) {
		JSONObject norm = JSONUtil.clone(params);
		JSONObject scope = norm.optJSONObject("Scope");
		if (scope != null && scope.has("Range")) {
			double steps = Math.max(1, scope.getInt("Range") - 1);
			double intercept = scope.optDouble("Intercept", 0.0);
			double slope = scope.optDouble("Slope", 1.0);
			scope.put("MinValue", intercept);
			scope.put("MaxValue", steps * slope + intercept);
		}
		return norm;
	}

	/**
	 * Sets the parameters to the gray ramp of the preset between the logical values loMin and loMax
	 * of the instance.
	 */
	public static void modify(IInstance inst, Preset ps, JSONObject params, double loMin, double loMax) {
		IValueTrafo vt = inst.getValueTrafo();
		int range = vt.getOptimizedValueRange();
		double steps = Math.max(1, range - 1);
		double from = vt.lo2st(loMin) / steps;
		double to = vt.lo2st(loMax) / steps;

		JSONObject tf = params.optJSONObject("TF");
		if (tf == null) {
			params.put("TF", tf = new JSONObject());
		}
		tf.put("Alpha", new JSONArray().put(new JSONArray().put(from).put(0)).put(new JSONArray().put(to).put(1)));
		tf.put("Color", new JSONArray()
				.put(new JSONArray().put(from).put(new JSONArray().put(0).put(0).put(0)))
				.put(new JSONArray().put(to).put(new JSONArray().put(255).put(255).put(255))));

		JSONObject scope = params.optJSONObject("Scope");
		if (scope == null) {
			params.put("Scope", scope = new JSONObject());
		}
		scope.put("Range", range);
		scope.put("Intercept", vt.st2re(0));
		scope.put("Slope", vt.st2re(1) - vt.st2re(0));
		scope.put("MinValue", ps.getMin());
		scope.put("MaxValue", ps.getMax());
	}
}
