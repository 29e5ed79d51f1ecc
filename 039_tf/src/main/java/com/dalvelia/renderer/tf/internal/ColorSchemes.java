/*
 * Gathers color-scheme presets for a set of instances. Each preset from the location whose filter
 * matches the first instance and the rendering mode is cloned into the result, then a built-in
 * default chosen by that instance's Modality is appended. Returns null when insts is null or
 * empty, or when nothing matched.
 */
package com.dalvelia.renderer.tf.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.tf.IPresetsLocation;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ColorSchemes {

	protected final static JSONObject waveformDefault = new JSONObject(new JSONTokener("" +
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
	
	/**
	 * Keys are Modality values; all three share one JSONObject, so it is cloned before being
	 * returned.
	 */
	protected final static Map<String, JSONObject> defaults = new HashMap<String, JSONObject>();
	static {
		defaults.put("ECG", waveformDefault);
		defaults.put("EPS", waveformDefault);
		defaults.put("SM",  waveformDefault);
	}
	// access to presets collection
	protected IPresetsLocation loc;
	
	/** constructor */
	public ColorSchemes(IPresetsLocation loc) {
		this.loc = loc;
	}


	public JSONArray availablePresets(List<IInstance> insts, String renderingMode) {
		// check preconditions
		if(insts == null || insts.isEmpty()) return null;
		
		JSONArray  found    = null;
		JSONArray  pres     = loc.getAvailablePresets();
		for(int i = 0; i < pres.length(); i++) {
			JSONObject p = pres.getJSONObject(i);
			// check filters
			if(AvailablePresets.checkFilter(p, insts, renderingMode, false)) {
				if(found == null) found = new JSONArray();
				found.put(JSONUtil.clone(p));
			}
		}
		
		// add default
		JSONObject def = defaults.get(insts.get(0).getDicomObject().getString(Tag.Modality));
		// A Modality missing from the map, or absent, yields null here, so no default is added.
		if(def != null){
			if(found == null) found = new JSONArray();
			found.put(JSONUtil.clone(def));
		}
		
		return found;
	}

}
