package com.dalvelia.renderer.tf.internal;

import com.dalvelia.dicom.IHistogram;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.PixelConversion;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.ImageSetLoadedSync;
import com.dalvelia.renderer.lut.Preset;
import com.dalvelia.renderer.lut.TransferFunction;
import com.dalvelia.renderer.tf.IPresetsLocation;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.tf.internal.fileformats.PresetFormats;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AvailablePresets {

	protected final static JSONObject dicomDefault =
		new JSONObject(new JSONTokener("" +
			"{" +
			"\"ver\":2," +
			"\"id\":\"DICOM\"," +
			"\"descr\":{" +
				"\"ContentLabel\":\"Standard\"," +
				"\"ContentDescription\":\"Standard display of the image\"" +
			"}," +
			"\"params\":{" +
				"\"TF\":{" +
					"\"Alpha\":[[0,0],[1,1]]," +
					"\"Color\":[[0,[0,0,0]],[1,[255,255,255]]]," +
					"\"Alpha Interpolation\":[\"Linear\"]," +
					"\"Color Interpolation\":[\"Linear\"]" +
				"}," +
				"\"RenderingMode\":\"2D\"," +
				"\"Scope\":{" +
					"\"Policy\":\"auto\"" +
				"}" +
			"}" +
		"}"));

	// access to presets collection
	protected IPresetsLocation loc;


	/** constructor */
	public AvailablePresets(IPresetsLocation loc) {
		this.loc = loc;
	}


//=========================================================================
// presets
//-------------------------------------------------------------------------


	public JSONArray availablePresets(List<IInstance> insts) {

		// get list of all available presets
		JSONArray presets = loc.getAvailablePresets();
		// An empty collection and a null instance list both return the array from the location
		// unchanged, without adjustment.
		if(presets.length() == 0) return presets;

		// check preconditions
		if(insts == null) return presets;

		JSONArray presetsAdjusted = new JSONArray();

		// cnt counts output entries, because one input preset can expand into several adjusted
		// presets (for example one per window center/width pair).
		for(int i = 0, cnt = 0; i < presets.length(); i++) {
			JSONObject p = presets.getJSONObject(i);
			List<JSONObject> adjusteds = adjustPreset(p, insts);
			// A null result drops the preset from the output; for "auto" this cannot happen
			// because the histogram step always returns a list.
			if(adjusteds != null)
				for(int j = 0; j < adjusteds.size(); j++) {
					JSONObject adjusted = adjusteds.get(j);
					presetsAdjusted.put(cnt++, adjusted);
				}
		}
		return presetsAdjusted;
	}


	public JSONArray applicablePresets(List<IInstance> insts, JSONArray presets, String renderingMode) {

		// create new list
		JSONArray applicable = new JSONArray();

		// check preconditions
		if(presets.length() == 0) return null;
		if(insts == null) return null;

		for(int i = 0; i < presets.length(); i++) {
			JSONObject preset = presets.getJSONObject(i);

			// check filters
			if(checkFilter(preset, insts, renderingMode, true))
				applicable.put(preset);
		}
		return applicable;
	}


	/**
	 * noFilter is the result for presets that carry no filter at all, so callers decide whether
	 * unfiltered presets count as a match.
	 */
	public static boolean checkFilter(JSONObject preset, List<IInstance> insts, String renderingMode, boolean noFilter) {
		// is filter set?
		if(!TF.hasFilter(preset)) return noFilter;

		// we checked already (and there is no instance) -> OK
		if(insts == null) return true;
		// An empty instance list passes every filter; otherwise only the first instance's DICOM
		// object is tested.
		if(insts.isEmpty()) return true;

		DicomObject dcm = insts.get(0).getDicomObject();

		// check all filter
		JSONArray filters = TF.getFilter(preset);
		for(int i = 0; i < filters.length(); i++) {
			JSONArray filter = filters.getJSONArray(i);
			String key = filter.getString(0);
			// A "Ren.Mode" filter is ignored when renderingMode is null; only a non-null mode must
			// equal the filter value.
			if("Ren.Mode".equals(key)) {
				// is rendering mode set?
				if(renderingMode != null)
					// rendering mode is set - check equality
					if(!renderingMode.equals(filter.get(1)))
						return false;		// not equal

			} else {
				// remove Dcm prefix
				key = key.substring("Dcm.".length());
				// Every other key is taken to start with "Dcm."; the remainder is resolved as a
				// dcm4che tag name.
				int tag = Tag.forName(key);

				// get value
				String ref = dcm.getString(tag);
				Object valO = filter.get(1);
				// A string value must match exactly; an array value matches when any one entry
				// equals the tag value.
				if(valO instanceof String) {
					// check equality
					String val = (String) valO;
					if(!val.equals(ref)) return false;

				} else {
					// check one of the values is equal
					JSONArray vals = (JSONArray) valO;
					int c;
					for(c = 0; c < vals.length(); c++) {
						if(vals.getString(c).equals(ref))
							// only one entry needs to be equal
							break;
					}

					// loop ended sucessful?
					if(c == vals.length())
						return false;
				}
			}
		}

		// all filter are fulfilled
		return true;
	}


	/** ugly one for modality preset */
	public List<JSONObject> dicomPreset(List<IInstance> insts) {

		// get first instance
		if(insts == null) return null;

		if(!insts.isEmpty()) {
			IInstance inst = insts.get(0);
			DicomObject dcm = inst.getDicomObject();

			// check the modality
			String mod = dcm.getString(Tag.Modality);
			// For MG and CR images with window values, the default presets get two extra copies
			// that differ only in label, id and special LUT mode ("LINEAR" / "SIGMOID").
			if("MG".equals(mod) || "CR".equals(mod)) {
				// get center and width (may be multiple entries)
				double[] cw = DcmValue.getWindowCenterWidth(dcm);
				if(cw != null) {
					List<JSONObject> defs = adjustPreset(dicomDefault, insts);
					// Both copies are cloned from the first adjusted preset, so they do not share
					// JSON objects with it.
					JSONObject lin = JSONUtil.clone(defs.get(0));
					JSONObject sig = JSONUtil.clone(defs.get(0));
					TF.setContentLabel(lin, "Linear");
					TF.setContentLabel(sig, "Sigmoid");
					TF.setId(lin, "DICOM.L");
					TF.setId(sig, "DICOM.S");
					TF.setSpecialLutMode(TF.getParams(lin), "LINEAR");
					TF.setSpecialLutMode(TF.getParams(sig), "SIGMOID");
					defs.add(lin);
					defs.add(sig);
					return defs;
				}
			}
		}
		// return default
		return adjustPreset(dicomDefault, insts);
	}


	/**
	 *  get preset and retrieve the color transfer function for the requested presentation data set.
	 *  A presentation date set can be for example a N independet frames. If N>1 and if we have a preset
	 *  that defines "policy" "auto", we may return N transfer functions. In that case the
	 *  individual transfer function must be numbered using the "LutIdx".
	 */
	static List<JSONObject> adjustPreset(JSONObject preset, List<IInstance> insts) {
		// Any exception thrown while adjusting is printed and swallowed, and the method falls
		// through to return the unmodified preset in a one-element list.
		try {
			String policy = TF.getPolicy(TF.getParams(preset));

			// For "auto" the steps run in a fixed order and the first one that returns a non-null
			// list wins: palette LUT, window center/width, VOI LUT, min/max pixel tags, native
			// RGB, then histogram. Reordering changes which source defines the preset.
			if("auto".equals(policy)) {
				// With no instances there is nothing to derive values from, so the preset itself
				// is returned without cloning.
				if(insts.isEmpty()) return singletonList(preset);
				IInstance inst = insts.get(0);
				// All computePresetsFrom* steps mutate the object they are given, so they work on
				// a clone and the shared input, such as dicomDefault, stays untouched.
				JSONObject autoTF = JSONUtil.clone(preset);
				List<JSONObject> pss = null;

				// check if we have a 'Palette Color Lookup Table Sequence'
				pss = computePresetsFromPaletteLut(inst, autoTF);

				if(pss == null)
					// check if we can extract center and width settings
					pss = computePresetsFromCenterWidth(inst, autoTF);

				if(pss == null)
					// check if we can find a VOI LUT
					pss = computePresetsFromVOILut(insts, autoTF);

				if(pss == null)
					// check if we have a min/max pixel value tag
					pss = computePresetsFromMinMaxPixelValue(insts, autoTF);

				if(pss == null)
					// check if we have nativly color values
					pss = computePresetsFromRGBValue(insts, autoTF);

				if(pss == null)
					// compute center and width from histogramm (min/max values)
					pss = computePresetsFromHistogram(insts, autoTF);

				return pss;
			}

			if("logical".equals(policy)) {
				if(insts.isEmpty()) return Collections.singletonList(preset);
				JSONObject autoTF = JSONUtil.clone(preset);
				// FIXME how to implement logical ranges
				return Collections.singletonList(autoTF);
			}

			if("ranged".equals(policy) || "fixed".equals(policy)) {
				if(insts.isEmpty()) return Collections.singletonList(preset);
				JSONObject autoTF = JSONUtil.clone(preset);
				// do nothing - "ranged" and "fixed" -> user controlled by itself
				return Collections.singletonList(autoTF);
			}


		} catch (Throwable th) {
			th.printStackTrace();
		}
		return Collections.singletonList(preset);
	}


	protected static List<JSONObject> computePresetsFromPaletteLut(IInstance inst, JSONObject tf) {
		DicomObject dcm = inst.getDicomObject();

		// check for palette data
		// check for all 6 we will be on the safe side
		boolean rpdesc = dcm.contains(Tag.RedPaletteColorLookupTableDescriptor);
		if(!rpdesc) return null;
		boolean gpdesc = dcm.contains(Tag.GreenPaletteColorLookupTableDescriptor);
		boolean bpdesc = dcm.contains(Tag.BluePaletteColorLookupTableDescriptor);
		// All three descriptors and all three data elements must be present; any one missing gives
		// null so that the next step in adjustPreset is tried.
		if(!(rpdesc & gpdesc & bpdesc)) return null;

		boolean rpdata = dcm.contains(Tag.RedPaletteColorLookupTableData);
		boolean gpdata = dcm.contains(Tag.GreenPaletteColorLookupTableData);
		boolean bpdata = dcm.contains(Tag.BluePaletteColorLookupTableData);
		if(!(rpdata & gpdata & bpdata)) return null;

		// --- we can do the palette mapping
		JSONObject params = TF.getParams(tf);
		TF.setSpecialLutMode(params, "PaletteLUT");

		return singletonList(tf);
	}


	/** try to compute presets from vocwindow values */
	protected static List<JSONObject> computePresetsFromCenterWidth(IInstance inst, JSONObject tf) {
		boolean isModalityPreset = "DICOM".equals(TF.getId(tf));

		DicomObject dcm = inst.getDicomObject();

		// get center and width (may be multiple entries)
		double[] cw = DcmValue.getWindowCenterWidth(dcm);

		// Without a window center/width there is no preset here, and adjustPreset moves on to the
		// VOI LUT step.
		if(cw == null) return null;

		// get center and width again
		double[] widths  = dcm.getDoubles(Tag.WindowWidth);
		double[] centers = dcm.getDoubles(Tag.WindowCenter);

		// A single center/width keeps one preset and relabels it only for the modality preset,
		// e.g. label "Standard (40/400)" and description "C40 W400 (Modality)".
		if(centers.length == 1) {

			if(isModalityPreset) {
				// there is only one center/width entry
				// -> rewrite content label for modality presets
				String[] names = dcm.getStrings(Tag.WindowCenterWidthExplanation);

				// correct?
				if(names != null && names.length != centers.length)
					names = null;

				try {
					String lbl = names != null? names[0]: TF.getContentLabel(tf);
					TF.setContentLabel(tf, lbl + " (" + (int)centers[0] + "/" + (int)widths[0] + ")");
					TF.setContentDescr(tf, "C" + (int)centers[0] + " W" + (int)widths[0] + " (Modality)");
				} catch(Throwable th) { th.printStackTrace(); }
			}

			// create list
			List<JSONObject> presets = singletonList(tf);
			// make the list extensible if VOI LUTs will be appended
			if(dcm.get(Tag.VOILUTSequence) != null)
				presets = new ArrayList<JSONObject>(presets);

			appendVOISeq(dcm, presets, tf);

			return presets;
		}

		// Multiple center/width entries expand into one preset each only for the "DICOM" preset.
		// Other presets are returned as they are.
		if(!isModalityPreset) {
			// multiple center/width entries are only expanded for modality presets
			return singletonList(tf);
		}

		// get all names
		String[] names = dcm.getStrings(Tag.WindowCenterWidthExplanation);
		// correct?
		if(names != null && names.length != centers.length)
			names = null;

		// create list
		List<JSONObject> presets = new ArrayList<JSONObject>(centers.length);

		// initially we clone the tf to create several PS,
		// at last we can use the same instance of the given TF,
		// but it is not save to let it hang around somewhere else
		// (it may be used otherwise)
		for(int i = 0; i < centers.length; i++) {

			// Every entry except the last is a clone. The last one reuses tf itself, so no extra
			// copy remains.
			JSONObject aTF = i != centers.length-1? JSONUtil.clone(tf): tf;

			// rewrite ID
			TF.setId(aTF, TF.getId(aTF) + "." + i);

			// will be used as identifier
			TF.setLutIdx(TF.getParams(aTF), i);

			try {
				// rewrite description of content label
				String lbl = names != null ? names[i] : TF.getContentLabel(aTF);
				TF.setContentLabel(aTF, lbl + " (" + (int) centers[i] + "/" + (int) widths[i] + ")");
				TF.setContentDescr(aTF, "C" + (int) centers[i] + " W" + (int) widths[i] + " (Modality)");
			} catch (Throwable th) {
				th.printStackTrace();
			}

			// add to list
			presets.add(aTF);
		}

		// The passed tf is also the last list entry and already carries a rewritten id.
		// appendVOISeq clones it, so the VOI presets inherit that entry's label fields before they
		// are overwritten.
		appendVOISeq(dcm, presets, tf);

		return presets;
	}


	private static void appendVOISeq(DicomObject dcm, List<JSONObject> presets, JSONObject tf) {
		//TODO handle multiframes reasonable
		DicomElement vois = dcm.get(Tag.VOILUTSequence);
		if(vois != null){
			// add for each VOI LUT one preset
			for(int i = 0; i < vois.countItems(); i++) {
				DicomObject voi = vois.getDicomObject(i);

				String name = voi.getString(Tag.LUTExplanation);
				if(name == null) name = "Lut" + i;

				JSONObject aTF = JSONUtil.clone(tf);
				String id = TF.getId(aTF);
				// Ids built from the modality preset fall back to "DICOM" so that VOI entries
				// continue the numbering. With two window entries, the first VOI LUT becomes
				// "DICOM.2".
				if(id.startsWith("DICOM."))
					id = "DICOM";
				// The id suffix is the list size taken before the add. It is still used even when
				// createFromVOILutEntry returns null and nothing is added.
				TF.setId(aTF, id + "." + presets.size());
				TF.setContentLabel(aTF, name + " (LUT)");
				TF.setContentDescr(aTF, name + " (LUT)");

				JSONObject pre = createFromVOILutEntry(voi, aTF);
				if(pre != null)
					presets.add(pre);
			}
		}
	}


	protected static List<JSONObject> computePresetsFromVOILut(List<IInstance> instances, JSONObject tf) {
		DicomObject dcm = instances.get(0).getDicomObject();

		DicomElement vlSeq = dcm.get(Tag.VOILUTSequence);
		// Only the first item of the VOI LUT sequence is used on this path.
		if(vlSeq == null || vlSeq.isEmpty()) return null;

		DicomObject vlObj = vlSeq.getDicomObject();

		// we have a preset
		TF.setContentDescr(tf, TF.getContentDescr(tf) + " (LUT)");
		JSONObject vlPre = createFromVOILutEntry(vlObj, tf);
		if(vlPre == null) return null;
		return singletonList(vlPre);
	}


	/** creates new preset (parameters only) - the received tf is altered */
	private static JSONObject createFromVOILutEntry(DicomObject vlObj, JSONObject tf) {
		// we have an entry
		int[] desc = vlObj.getInts(Tag.LUTDescriptor);
		if(desc == null || desc.length == 0) return null;

		// modify parameter
		JSONObject params = TF.getParams(tf);
		JSONArray colors = TF.getColors(params);

		// only one color
		while(colors.length() > 1)
			colors.remove(0);

		// set level - 1d functions are handled inside the customized level
		colors.getJSONArray(0).put(0, 0.5);

		// setup id for PS based on lut
		TF.setSpecialLutMode(params, "VOILUT");

		if(vlObj.contains(Tag.LUTExplanation))
			TF.setLutId(params, vlObj.getString(Tag.LUTExplanation));

		// done - use altered original
		return tf;
	}


	/**
	 * computes Center/Width from MinMax PixelValues (when available)
	 */
	protected static List<JSONObject> computePresetsFromMinMaxPixelValue(List<IInstance> instances, JSONObject tf) {
		DicomObject dcm = instances.get(0).getDicomObject();
		IValueTrafo valTra = instances.get(0).getValueTrafo();

		// check for tags
		if(dcm.containsValue(Tag.SmallestPixelValueInSeries) &&
				dcm.containsValue(Tag.LargestPixelValueInSeries)) {
			return singletonList(tf);
		}
		// gather maximal range
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for(int i = 0; i < instances.size(); i++) {
			dcm = instances.get(i).getDicomObject();

			// check for tags
			if(!dcm.containsValue(Tag.SmallestImagePixelValue) ||
					!dcm.containsValue(Tag.LargestImagePixelValue))
				return null;

			int lmin = dcm.getInt(Tag.SmallestImagePixelValue);
			int lmax = dcm.getInt(Tag.LargestImagePixelValue);

			if(lmax > max) max = lmax;
			if(lmin < min) min = lmin;
		}

		// no fixed range for color images
		if(DcmValue.isRGB(dcm)) return null;

		applyFixed(instances.get(0), tf, valTra, max, min);

		return singletonList(tf);
	}


	/**
	 * computes fixed range from RGB native colors (when available).
	 */
	protected static List<JSONObject> computePresetsFromRGBValue(List<IInstance> instances, JSONObject tf) {
		DicomObject dcm = instances.get(0).getDicomObject();

		String interpretation = dcm.getString(Tag.PhotometricInterpretation);
		if(interpretation != null) {
			if("RGB".equals(interpretation) || "YBR_FULL_422".equals(interpretation)) {
				return singletonList(tf);
			}
		}

		return null;
	}


	/**
	 * computes center and width (fixed ranged) when we have
	 * no PresentationLUT/VOILUT/LargestImagePixelValue
	 */
	protected static List<JSONObject> computePresetsFromHistogram(List<IInstance> instances, JSONObject tf) {
		// Blocks until the image set is loaded, because histograms require the pixel data.
		new ImageSetLoadedSync(instances).waitForCompletion();

		// gather maximal range
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for(int i = 0; i < instances.size(); i++) {
			IInstance instance = instances.get(i);
			IPixelContainer pixCont = instance.getPixelContainer();

			// we need stored
			IHistogram histo = pixCont.getHistogram(instance);
			if(histo != null){
				if(histo.getMaxValue()>max) max = histo.getMaxValue();
				if(histo.getMinValue()<min) min = histo.getMinValue();
			}
		}
		// An equal min and max would give a zero-width window, so max is widened by one. If no
		// histogram was found, the preset is returned without a fixed range.
		if(min > max) return singletonList(tf);
		if(min==max) max = min+1;
		IValueTrafo vt = instances.get(0).getValueTrafo();
		applyFixed(instances.get(0), tf, vt, max, min);
		return singletonList(tf);
	}


	protected static void applyFixed(IInstance inst, JSONObject tf, IValueTrafo valTra, int max, int min) {
		double mi = valTra.st2re(min);
		double ma = valTra.st2re(max);
		// The range is inclusive: min 0 and max 4095 give 4096 values.
		int range = max - min + 1;

		// interpolate alpha and color
		JSONObject params = TF.getParams(tf);
		Preset ps = Preset.create(mi, ma, range);
		TransferFunction.modify(inst, ps, params, valTra.st2lo(min), valTra.st2lo(max));

		// set policy to fixed
		TF.setPolicy(params, "fixed");
	}


	/**
	 * Returns a mutable list, unlike Collections.singletonList, so callers such as dicomPreset and
	 * appendVOISeq can add to it.
	 */
	protected static List<JSONObject> singletonList(JSONObject tf) {
		List<JSONObject> list = new ArrayList<JSONObject>(1);
		list.add(tf);
		return list;
	}


	/**
	 * if common shift amount but different offset values are given
	 * compute common pixel shift so that visual results is preserved.
	 * Please not, that the result of the function is not the instanceCenter.
	 */
	public PixelConversion computeGlobalPixelShift(List<IInstance> instances) {

		// check for shift
		if(instances.get(0).getPixelContainer().getConversion() == null)
			return null;

		// take the augmentation with the largest shift (most shifted down values)
		int shift = 0;
		for(int i = 0; i < instances.size(); i++) {
			PixelConversion conv = instances.get(i).getPixelContainer().getConversion();
			if(conv.getShift() > shift)
				shift = conv.getShift();
		}

		// common shift amount with zero offset
		PixelConversion pixelConversion = new PixelConversion();
		// The largest shift found across the instances is used, and the offset is always zero.
		pixelConversion.setShiftAndOffset(shift, 0);
		return pixelConversion;
	}


	/**
	 * From min/max value to center/width
	 */
	@SuppressWarnings("unused")
	protected static double[] toCenterWidth(double min, double max) {
		// For example, min 100 and max 300 give center 200 and width 200.
		return new double[] {
			min+(max-min)*0.5,		// center
			max-min					// width
		};
	}


//=========================================================================
// collection of presets
//-------------------------------------------------------------------------


	public String storePreset(JSONObject dsInfo) {

		// dataset number
		int dsNr = dsInfo.getInt("ds");

		// channels
		int chan = 0;

		// parameter for the render chain (use rendered presets for this task)
		try {

			JSONObject newPreset = dsInfo.getJSONObject("info");
			byte[] jpeg = new RenderedPresets().createPreset(newPreset, dsNr, chan);

			// copy preset description and set version
			JSONObject toStore = JSONUtil.clone(newPreset);
			TF.setVersion(toStore);

			// store preset
			return loc.storePreset(toStore, jpeg);

		} catch (Throwable th) {
			th.printStackTrace();
		}
		// Returns null when rendering or storing throws an exception.
		return null;
	}


	public List<JSONObject> convertPreset(JSONObject dsInfo, List<IInstance> insts) {

		// convert old to new format
		JSONObject converted = PresetFormats.convert(dsInfo);

		// adjust values
		return adjustPreset(converted, insts);
	}


	/** convert all presets */
	public String convertPresets() {
		return loc.convertPresets();
	}
}
