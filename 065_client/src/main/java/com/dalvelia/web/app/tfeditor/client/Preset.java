package com.dalvelia.web.app.tfeditor.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;
import com.dalvelia.web.app.tfeditor.client.tf.TF;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single preset. Encapsulates the underlying JSON object, its
 * properties and the alpha and color handles read from it.
 */
public class Preset implements Comparable<Preset> {
	
	protected String id;
	protected JSONObject original;
	protected String label;
	protected String descr;
	
	protected List<TFAlphaHandle> alphas;
	protected List<TFColorHandle> colors;
	
	/**
	 * Default range 0 to 1, kept until readFromJSON or handlesUpdate replaces it.
	 */
	protected double [] minMax = { 0.0, 1.0 };

	/**
	 * Creates a new preset representation for the given ID.
	 */
	public Preset(String id) {
		this.id = id;
	}
	
	/**
	 * Returns the ID of this preset.
	 */
	public String getId() { return id; }
	
	/**
	 * Returns the user-facing label.
	 */
	public String getLabel() { return label; }
		
	public String getDescr() { return descr; }

	/**
	 * Returns a list of the TFAlphaHandle instances representing control points on 
	 * the alpha intensity mapping curve.
	 */
	public List<TFAlphaHandle> getAlphas() { return alphas; }
	
	/**
	 * Returns a list of the TFColorHandle instances representing control points on
	 * the color intensity mapping curves.
	 */
	public List<TFColorHandle> getColors() { return colors; }
	
	/**
	 * Returns the "params" object of this preset as a JSONObject.
	 */
	public JSONObject getParams() { return TF.getParams(original); }
	
	/**
	 * Returns the minimum logical value number represented by this preset.
	 */
	public double getMinValue() { return minMax[0]; }
	/**
	 * Returns the maximum logical value number represented by this preset.
	 */
	public double getMaxValue() { return minMax[1]; }
	
	/**
	 * Stores the given range and params in this preset. The range is written
	 * into the params, which are then saved into the underlying JSON object.
	 */
	public void handlesUpdate(JSONObject params, double [] range) { 
		// The caller's array is stored, not copied, so later writes to it change this preset's
		// range.
		minMax = range;
		TF.setMinMaxLogicalValues(params, range[0], range[1]);
		// Expects readFromJSON to have run first, so original is set.
		TF.setParams(original, params); 
	}
	
	/**
	 * Refreshes this preset object, using the underlying - possibly updated - JSONObject.
	 */
	public void refresh() {
		// Does nothing before readFromJSON has run.
		if (original == null) return;
		// If the re-read throws partway, the lists stay null rather than holding stale handles.
		alphas = null; 
		colors = null; 
		readFromJSON(original);
	}
	
	/**
	 * Populates this Preset instance from a given JSONObject.
	 */
	protected Preset readFromJSON(JSONObject preset) {
		original = preset;
		JSONObject params = TF.getParams(preset);
		minMax = TF.getMinMaxLogicalValues(preset);
		label = TF.getContentLabel(preset);
		descr = TF.getContentDescr(preset);
		alphas = readAlphas(TF.getAlphas(params));
		colors = readColors(TF.getColors(params));
		return this;
	}
	
	/**
	 * Convenience method parsing a JSONArray representing the whole collection of alpha handles.
	 */
	public static List<TFAlphaHandle> readAlphas(JSONArray channel) {
		List<TFAlphaHandle> alphas = new ArrayList<TFAlphaHandle>();
		// Each entry must be a [pos, alpha] array of numbers. Any other shape makes isArray or
		// isNumber return null, and the next call throws. A null channel throws at once.
		for (int i = 0; i < channel.size(); i++) {
			JSONArray el = channel.get(i).isArray();
			
			double pos = el.get(0).isNumber().doubleValue();
			double alpha = el.get(1).isNumber().doubleValue();
			
			// The list is passed to create; this loop never adds to it itself.
			TFAlphaHandle.create(pos, alphas, alpha);
		}
		
		return alphas;
	}
	
	/**
	 * Convenience method parsing a JSONArray representing the collection of interpolated color handles.
	 */
	public static List<TFColorHandle> readColors(JSONArray channel) {
		List<TFColorHandle> colors = new ArrayList<TFColorHandle>();
		for (int i = 0; i < channel.size(); i++) {
			JSONArray el = channel.get(i).isArray();
			
			double pos = el.get(0).isNumber().doubleValue();
			JSONArray rgb = el.get(1).isArray();
			// The cast truncates toward zero, so 127.9 becomes 127. Nothing here clamps the value
			// to 0 to 255.
			int r = (int)rgb.get(0).isNumber().doubleValue();
			int g = (int)rgb.get(1).isNumber().doubleValue();
			int b = (int)rgb.get(2).isNumber().doubleValue();
			
			TFColorHandle.create(pos, colors, r, g, b);
		}
		
		return colors;
	}

	/**
	 * Standard method to make lists with Presets able to be sorted.
	 */
	@Override
	public int compareTo(Preset o) {
		// Presets labelled "Standard" sort before all others. The rest sort by label, so those
		// labels must be non-null.
		boolean thisStd = "Standard".equals(getLabel());
		boolean otherStd = "Standard".equals(o.getLabel());
		if (thisStd != otherStd) return thisStd ? -1 : 1;
		return getLabel().compareTo(o.getLabel());
	}
	
	@Override
	public String toString() {
		// Throws if readFromJSON never ran.
		return original.toString();
	}

} // end class Preset
