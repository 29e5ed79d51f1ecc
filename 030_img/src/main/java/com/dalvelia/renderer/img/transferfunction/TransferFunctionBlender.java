/*
 * Blends two transfer functions for a given factor by first rewriting both so their alpha handles
 * and their color handles sit at the same positions, then mixing them handle by handle.
 * getBlendedTransferFunction keeps the rewritten pair in tfPrevProcessed and tfNextProcessed and
 * rebuilds it through updateTransferFunctions only when either input is no longer equal to the
 * pair last seen. The rewrite sorts each handle list, then merges it with the other list's
 * positions, sampling both alpha curves at sixteen points per segment when needInterpolation
 * allows and otherwise merging handle positions only.
 */
package com.dalvelia.renderer.img.transferfunction;

import com.dalvelia.renderer.IBlendingDescr;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.thirdparty.json.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferFunctionBlender {
	/**
	 * Clones of the last inputs with merged handles, reused by every blend until the inputs
	 * change.
	 */
	protected JSONObject tfPrevProcessed;
	protected JSONObject tfNextProcessed;
	/**
	 * Last inputs seen; null until the first call, so that call always rebuilds.
	 */
	JSONObject tfPrevOrigin = null;
	JSONObject tfNextOrigin = null;
    
	/**
	 * The arrays returned by TF.getAlphas and TF.getColors for the inputs are reordered in place
	 * when unsorted, while the merged lists go only into the clones.
	 */
	protected void updateTransferFunctions(JSONObject tfPrevOrigin, JSONObject tfNextOrigin) {
		tfPrevProcessed                = JSONUtil.clone(tfPrevOrigin);
		tfNextProcessed                = JSONUtil.clone(tfNextOrigin);

		JSONArray alphasPrevOrigin = TF.getAlphas(tfPrevOrigin);
		JSONArray alphasNextOrigin = TF.getAlphas(tfNextOrigin);
		sortAlphas(alphasPrevOrigin);
		sortAlphas(alphasNextOrigin);
		// Differing, overlapping position ranges are merged from sampled curves, so the result is
		// tagged Linear; otherwise only handle positions are merged and the smooth curve between
		// them is kept.
		if (needInterpolation(alphasPrevOrigin, alphasNextOrigin)) {
			TF.setAlphas(tfPrevProcessed, mergeAlphaHandlesLinear(alphasPrevOrigin, alphasNextOrigin));
			// The arguments are swapped so the next function gets values from its own curve at the
			// merged positions.
			TF.setAlphas(tfNextProcessed, mergeAlphaHandlesLinear(alphasNextOrigin, alphasPrevOrigin));
			TF.setAlphaInterpolation(tfPrevProcessed, "Linear");
			TF.setAlphaInterpolation(tfNextProcessed, "Linear");
		} else {
			TF.setAlphas(tfPrevProcessed, mergeAlphaHandlesSmooth(alphasPrevOrigin, alphasNextOrigin));
			TF.setAlphas(tfNextProcessed, mergeAlphaHandlesSmooth(alphasNextOrigin, alphasPrevOrigin));
			TF.setAlphaInterpolation(tfPrevProcessed, "Smooth");
			TF.setAlphaInterpolation(tfNextProcessed, "Smooth");
		}

		JSONArray colorsPrevOrigin = TF.getColors(tfPrevOrigin);
		JSONArray colorsNextOrigin = TF.getColors(tfNextOrigin);
		sortColors(colorsPrevOrigin);
		sortColors(colorsNextOrigin);
		TF.setColors(tfPrevProcessed, mergeColorHandles(colorsPrevOrigin, colorsNextOrigin));
		TF.setColors(tfNextProcessed, mergeColorHandles(colorsNextOrigin, colorsPrevOrigin));
		TF.setColorInterpolation(tfPrevProcessed, "Linear");
		TF.setColorInterpolation(tfNextProcessed, "Linear");

		TF.setScope(tfPrevProcessed, TF.getScope(tfPrevOrigin));
		TF.setScope(tfNextProcessed, TF.getScope(tfNextOrigin));
	}
	public JSONObject getBlendedTransferFunction(JSONObject tfPrevOrigin, JSONObject tfNextOrigin, double factor, IBlendingDescr bdscr) {
		if (!tfPrevOrigin.equals(this.tfPrevOrigin) ||!tfNextOrigin.equals(this.tfNextOrigin)) {
			this.tfPrevOrigin   = tfPrevOrigin;
			this.tfNextOrigin   = tfNextOrigin;
			updateTransferFunctions(tfPrevOrigin, tfNextOrigin);
		}
		// Starts from a clone of the previous input so its other fields carry over unchanged.
		JSONObject tfBlended = JSONUtil.clone(tfPrevOrigin);
		JSONArray alphasPrevOrigin  = TF.getAlphas(tfPrevProcessed);
		JSONArray alphasNextOrigin  = TF.getAlphas(tfNextProcessed);
		JSONArray alphasArray = null;
		// In Hybrid mode the alphas are not mixed: the processed alphas of whichever side is
		// marked DVR are used as they are, checking the previous side first.
		if (null != bdscr && "Hybrid".equals(bdscr.getMode()) == true) {
			if ("DVR".equals(bdscr.getPrev()) == true) {
				alphasArray = alphasPrevOrigin;
			} else if ("DVR".equals(bdscr.getNext()) == true) {
				alphasArray = alphasNextOrigin;
			}
		} else {
			// Alphas follow the smoothstep of the factor while colors below use the factor as
			// given; e.g. factor 0.25 gives an alpha weight of 0.15625.
			double f = AlphaBlendingIterator.smooth(factor);
			alphasArray  = interpolateAlphaHandles(alphasPrevOrigin, alphasNextOrigin, f);
		}
		TF.setAlphas(tfBlended, alphasArray);

		JSONArray colorsPrevOrigin  = TF.getColors(tfPrevProcessed);
		JSONArray colorsNextOrigin  = TF.getColors(tfNextProcessed);
		TF.setColors(tfBlended, interpolateColorHandles(colorsPrevOrigin, colorsNextOrigin, factor));

		// Both processed functions carry the same interpolation tag, so reading it from the
		// previous one is enough.
		TF.setAlphaInterpolation(tfBlended, TF.getAlphaInterpolation(tfPrevProcessed));
		TF.setColorInterpolation(tfBlended, "Linear");
		TF.setScope(tfBlended, TF.getScope(tfPrevProcessed));
		return tfBlended;
	}
	/**
	 * Sorts by position in place, swapping position and value inside the existing pair arrays
	 * rather than moving the pairs; an already sorted list returns after one pass, and equal
	 * positions keep their order.
	 */
	protected void sortAlphas(JSONArray alphas) {
		boolean sorted = true;
		for (int i = 0; i < alphas.length()-1; i++) {
			if (alphas.getJSONArray(i).getDouble(0) > alphas.getJSONArray(i+1).getDouble(0)) {
				sorted = false;
			}
		}
		//Simple bubble sort
		if (sorted) return;
		for (int p = 1; p < alphas.length(); p++) {
			for (int i = 0; i < alphas.length()-p; i++) {
				double pos1 = alphas.getJSONArray(i).getDouble(0);
				double pos2 = alphas.getJSONArray(i+1).getDouble(0);
				if (pos1 > pos2) {
					double val1 = alphas.getJSONArray(i).getDouble(1);
					alphas.getJSONArray(i).put(0,pos2);
					alphas.getJSONArray(i).put(1,alphas.getJSONArray(i+1).getDouble(1));
					alphas.getJSONArray(i+1).put(0,pos1);
					alphas.getJSONArray(i+1).put(1,val1);
				}
			}
		}
	}
	/**
	 * Same as sortAlphas, except the second element moved between pairs is the color array itself.
	 */
	protected void sortColors(JSONArray colors) {
		boolean sorted = true;
		for (int i = 0; i < colors.length()-1; i++) {
			if (colors.getJSONArray(i).getDouble(0) > colors.getJSONArray(i+1).getDouble(0)) {
				sorted = false;
			}
		}
		//Simple bubble sort
		if (sorted) return;
		for (int p = 1; p < colors.length(); p++) {
			for (int i = 0; i < colors.length()-p; i++) {
				double pos1 = colors.getJSONArray(i).getDouble(0);
				double pos2 = colors.getJSONArray(i+1).getDouble(0);
				if (pos1 > pos2) {
					JSONArray color1 = colors.getJSONArray(i).getJSONArray(1);
					colors.getJSONArray(i).put(0,pos2);
					colors.getJSONArray(i).put(1,colors.getJSONArray(i+1).getJSONArray(1));
					colors.getJSONArray(i+1).put(0,pos1);
					colors.getJSONArray(i+1).put(1,color1);
				}
			}
		}
	}
	/**
	 * Keeps positions from alphas1 and reads alphas2 at the same indices, so alphas2 must be at
	 * least as long; e.g. values 0.2 and 0.6 at factor 0.25 give 0.3.
	 */
	protected JSONArray interpolateAlphaHandles(JSONArray alphas1, JSONArray alphas2, double factor) {
		JSONArray interpolatedAlphas = new JSONArray();
		for (int i = 0; i < alphas1.length(); i++) {
			JSONArray alpha1 = alphas1.getJSONArray(i);
			JSONArray alpha2 = alphas2.getJSONArray(i);
			JSONArray interpolatedAlpha = new JSONArray();
			interpolatedAlpha.put(0,alpha1.getDouble(0));
			interpolatedAlpha.put(1,alpha1.getDouble(1)*(1-factor) + alpha2.getDouble(1)*factor);
			interpolatedAlphas.put(i, interpolatedAlpha);
		}
		return interpolatedAlphas;
	}
	/**
	 * Mixes each RGB channel linearly and truncates to int; e.g. (100,0,0) and (200,51,0) at
	 * factor 0.5 give (150,25,0). Positions come from colors1, and colors2 is read at the same
	 * indices.
	 */
	protected JSONArray interpolateColorHandles(JSONArray colors1, JSONArray colors2, double factor) {
		JSONArray interpolatedColorHandles = new JSONArray();
		for (int i = 0; i < colors1.length(); i++) {
			JSONArray color1 = colors1.getJSONArray(i).getJSONArray(1);
			JSONArray color2 = colors2.getJSONArray(i).getJSONArray(1);
			double interpolatedRed = (color1.getDouble(0) * (1 - factor) + color2.getDouble(0) * factor);
			double interpolatedGreen = (color1.getDouble(1) * (1 - factor) + color2.getDouble(1) * factor);
			double interpolatedBlue = (color1.getDouble(2) * (1 - factor) + color2.getDouble(2) * factor);
			JSONArray interpolatedColor = new JSONArray();
			interpolatedColor.put(0,(int)interpolatedRed);
			interpolatedColor.put(1,(int)interpolatedGreen);
			interpolatedColor.put(2,(int)interpolatedBlue);
			JSONArray interpolatedColorHandle = new JSONArray();
			interpolatedColorHandle.put(0,colors1.getJSONArray(i).getDouble(0));
			interpolatedColorHandle.put(1,interpolatedColor);
			interpolatedColorHandles.put(i, interpolatedColorHandle);
		}
		return interpolatedColorHandles;
	}
	
	/**
	 * Both lists must already be sorted, since the first and last entries are taken as the
	 * position range.
	 */
	protected boolean needInterpolation(JSONArray alphas1, JSONArray alphas2) {
		if (alphas1.length() < 2) {
			//There is no interpolation for one point alphas
			return false;
		}
		if (alphas2.length() < 2) {
			//There is no interpolation for one point alphas
			return false;
		}
		// Equal length with the same position at every index means the handles already line up.
		if (alphas1.length() == alphas2.length()) {
			int i;
			for (i = 0; i < alphas1.length(); i++) {
				if (alphas1.getJSONArray(i).getDouble(0) != alphas2.getJSONArray(i).getDouble(0)) {
					break;
				}
			}
			if (i == alphas1.length()) {
				//There is no interpolation when alphas are at the same positions
				return false;
			}
		}
		double min1 = alphas1.getJSONArray(0).getDouble(0);
		double min2 = alphas2.getJSONArray(0).getDouble(0);
		double max1 = alphas1.getJSONArray(alphas1.length()-1).getDouble(0);
		double max2 = alphas2.getJSONArray(alphas2.length()-1).getDouble(0);
		// True when the ranges overlap; e.g. [0,1] against [0.2,0.8] overlaps, while [0,0.3]
		// against [0.5,1] does not.
		if (max1 >= min2 && min1 <= max2) {
			return true;
		}
		return false;
	}
	/**
	 * Merges samples from both curves by position, always writing alphas1's value: its own samples
	 * keep their value, a position only alphas2 sampled gets alphas1's curve value from getVal,
	 * and equal positions are written once.
	 */
	protected JSONArray mergeAlphaHandlesLinear(JSONArray alphas1, JSONArray alphas2) {
		JSONArray alphasAll = new JSONArray();
		AlphaBlendingIterator itr1 = new AlphaBlendingIterator(alphas1);
		AlphaBlendingIterator itr2 = new AlphaBlendingIterator(alphas2);
		double lastVal = 0;
		// A fetched point stays pending until emitted, so the tail loops below still emit it.
		AlphaBlendingIterator.Pt pt1 = null;
		AlphaBlendingIterator.Pt pt2 = null;
		// hasNext can be called repeatedly because the iterator advances only after next has taken
		// a point.
		while (itr1.hasNext() || itr2.hasNext() || pt1 != null || pt2 != null) {
			// Once alphas1 is used up, every remaining alphas2 position repeats the last alphas1
			// value seen.
			if (!itr1.hasNext() && pt1 == null) {
				if (pt2 != null) {
					add(alphasAll, pt2.pos, lastVal);
				}
				while (itr2.hasNext()) {
					pt2 = itr2.next();
					add(alphasAll, pt2.pos, lastVal);
				}
				return alphasAll;
			} 
			// Once alphas2 is used up, the rest of the alphas1 samples are copied as they are.
			if (!itr2.hasNext() && pt2 == null) {
				if (pt1 != null) {
					add(alphasAll, pt1.pos, pt1.val);
				} 
				while (itr1.hasNext()) {
					pt1 = itr1.next();
					add(alphasAll, pt1.pos, pt1.val);
				}
				return alphasAll;
			} 
			// Only the point written last is cleared, so the other one waits and is compared again
			// on the next pass.
			if (pt1 == null) pt1 = itr1.next();
			if (pt2 == null) pt2 = itr2.next();
			lastVal = pt1.val;
			if (pt1.pos == pt2.pos) {
				add(alphasAll, pt1.pos, pt1.val);
				pt1 = null;
				pt2 = null;
			} else if (pt1.pos < pt2.pos) {
				add(alphasAll, pt1.pos, pt1.val);
				pt1 = null;
			} else  {
				add(alphasAll, pt2.pos, itr1.getVal(pt2.pos));
				pt2 = null;
			}
		}
		return alphasAll;
	}
	private void add(JSONArray alphasAll, double pos, double val) {
		JSONArray h = new JSONArray();
		h.put(0,pos);
		h.put(1,val);
		alphasAll.put(h);
	}
	/**
	 * Merges the two sorted lists into their union of positions with values from alphas1: its own
	 * handles keep their value, positions before its first handle take the first value, positions
	 * after its last take the last value, and positions between two of its handles get a
	 * smoothstep blend; equal positions are written once.
	 */
	protected JSONArray mergeAlphaHandlesSmooth(JSONArray alphas1, JSONArray alphas2) {
		JSONArray alphasAll = new JSONArray();
		int a1Idx  = 0;
		int a2Idx = 0;
		// An empty list starts at position 1, which is never compared because that list's index
		// already sits at its end.
		double a1Pos  = (a1Idx<alphas1.length())?alphas1.getJSONArray(a1Idx).getDouble(0):1;
		double a2Pos = (a2Idx<alphas2.length())?alphas2.getJSONArray(a2Idx).getDouble(0):1;
		while (a1Idx < alphas1.length() || a2Idx < alphas2.length()) {
			JSONArray h = new JSONArray();
			if (a1Idx == alphas1.length()) {
				h.put(0,a2Pos);
				h.put(1,alphas1.getJSONArray(a1Idx-1).getDouble(1));
				a2Idx++;
			} else if (a2Idx == alphas2.length()) {
				h.put(0,a1Pos);
				h.put(1,alphas1.getJSONArray(a1Idx).getDouble(1));
				a1Idx++;
			} else if (a1Pos == a2Pos) {
				h.put(0,a1Pos);
				h.put(1,alphas1.getJSONArray(a1Idx).getDouble(1));
				a1Idx++;
				a2Idx++;
			} else if (a1Pos < a2Pos) {
				h.put(0,a1Pos);
				h.put(1,alphas1.getJSONArray(a1Idx).getDouble(1));
				a1Idx++;
			} else  {
				// The alphas2 handle lies before the first alphas1 handle, so the first value is
				// used unblended.
				if (a1Idx < 1) {
					h.put(1,alphas1.getJSONArray(a1Idx).getDouble(1));
				} else {
					JSONArray before    = alphas1.getJSONArray(a1Idx-1);
					double b1Pos = before.getDouble(0);
					double b1Val = before.getDouble(1);
					double a1Val = alphas1.getJSONArray(a1Idx).getDouble(1);
					double len   = a1Pos-b1Pos;
					double val   = (a1Val-b1Val);
					// E.g. alphas1 handles (0,0) and (1,1) with an alphas2 handle at 0.25 give fac
					// 0.25, smoothed to 0.15625, which is the value written.
					double fac   = (a2Pos-b1Pos)/len;
					fac = AlphaBlendingIterator.smooth(fac);
					double off = val*fac;
					h.put(1,b1Val+off);
				}
				h.put(0,a2Pos);
				a2Idx++;
			}
			// A list's position stays at its last value once its index passes the end; the
			// branches above no longer compare it.
			a1Pos = (a1Idx<alphas1.length()) ? alphas1.getJSONArray(a1Idx).getDouble(0)  : a1Pos;
			a2Pos = (a2Idx<alphas2.length()) ? alphas2.getJSONArray(a2Idx).getDouble(0) : a2Pos;
			alphasAll.put(h);
		}
		return alphasAll;
	}

	
	/**
	 * Same walk as mergeAlphaHandlesSmooth for color handles, except a colors2 position between
	 * two colors1 handles gets a per-channel linear blend, left as a double rather than truncated.
	 */
	protected JSONArray mergeColorHandles(JSONArray colors1, JSONArray colors2) {
		JSONArray colorsAll = new JSONArray();
		int c1Idx  = 0;
		int c2Idx = 0;
		double c1Pos  = (c1Idx<colors1.length())?colors1.getJSONArray(c1Idx).getDouble(0):1;
		double c2Pos = (c2Idx<colors2.length())?colors2.getJSONArray(c2Idx).getDouble(0):1;
		while (c1Idx < colors1.length() || c2Idx < colors2.length()) {
			JSONArray h = new JSONArray();
			if (c1Idx == colors1.length()) {
				h.put(0,c2Pos);
				h.put(1,colors1.getJSONArray(c1Idx-1).getJSONArray(1));
				c2Idx++;
			} else if (c2Idx == colors2.length()) {
				h.put(0,c1Pos);
				h.put(1,colors1.getJSONArray(c1Idx).getJSONArray(1));
				c1Idx++;
			} else if (c1Pos == c2Pos) {
				h.put(0,c1Pos);
				h.put(1,colors1.getJSONArray(c1Idx).getJSONArray(1));
				c1Idx++;
				c2Idx++;
			} else if (c1Pos < c2Pos) {
				h.put(0,c1Pos);
				h.put(1,colors1.getJSONArray(c1Idx).getJSONArray(1));
				c1Idx++;
			} else  {
				if (c1Idx < 1) {
					h.put(1,colors1.getJSONArray(c1Idx).getJSONArray(1));
				} else {
					JSONArray before    = colors1.getJSONArray(c1Idx-1);
					double b1Pos = before.getDouble(0);
					JSONArray b1Val = before.getJSONArray(1);
					JSONArray a1Val = colors1.getJSONArray(c1Idx).getJSONArray(1);
					double len   = c1Pos-b1Pos;
					// E.g. neighbours (0,[0,0,0]) and (1,[255,100,0]) with a colors2 handle at 0.4
					// give [102,40,0].
					double offR = (a1Val.getDouble(0) - b1Val.getDouble(0))*(c2Pos-b1Pos)/len;
					double offG = (a1Val.getDouble(1) - b1Val.getDouble(1))*(c2Pos-b1Pos)/len;
					double offB = (a1Val.getDouble(2) - b1Val.getDouble(2))*(c2Pos-b1Pos)/len;
					JSONArray off = new JSONArray();
					off.put(0, b1Val.getDouble(0)+offR);
					off.put(1, b1Val.getDouble(1)+offG);
					off.put(2, b1Val.getDouble(2)+offB);
					h.put(1,off);
				}
				h.put(0,c2Pos);
				c2Idx++;
			}
			c1Pos = (c1Idx<colors1.length()) ? colors1.getJSONArray(c1Idx).getDouble(0)  : c1Pos;
			c2Pos = (c2Idx<colors2.length()) ? colors2.getJSONArray(c2Idx).getDouble(0) : c2Pos;
			colorsAll.put(h);
		}
		return colorsAll;
	}

}
