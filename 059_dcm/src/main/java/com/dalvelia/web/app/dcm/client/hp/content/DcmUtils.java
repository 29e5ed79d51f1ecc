/*
 * Converts DcmObj maps to and from JSON, where each attribute is keyed by its tag written as eight
 * uppercase hex digits and holds an object with "vr" and "Value". A static table picks a converter
 * by VR: some numeric VRs use the double converter, integer-like VRs use the int converter, and
 * all other VRs use the string one. SQ values recurse into arrays of nested objects. toJSON and
 * toDcm walk the same shape in opposite directions, so each VR's writing and reading stay paired
 * inside one converter class.
 */
package com.dalvelia.web.app.dcm.client.hp.content;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DcmUtils {
	
	/**
	 * Works in two directions: Value to JSON when writing, and JSON back to a plain Java object
	 * (scalar or array) when reading.
	 */
	private interface JSONConv {
		public JSONValue convert(Value el);
		
		public Object convert(JSONValue val);
	}
	
	/**
	 * Handles both a single String and a String[]. Any other payload type makes the cast fail.
	 */
	private static class JSONConvStr implements JSONConv {
		@Override
		public JSONValue convert(Value el) {
			Object ele = el.val();
			if (ele instanceof String[]) {
				String[] eles = (String[]) ele;
				JSONArray arr = new JSONArray();
				for (int i = 0; i < eles.length; i++) {
					arr.set(i, new JSONString(eles[i]));
				}
				return arr;
			} else {
				return new JSONString((String) ele);
			}
		}

		@Override
		public Object convert(JSONValue val) {
			// A JSON string is checked first. A JSON value that is neither a string nor an array
			// gives null.
			JSONString str = val.isString();
			if (str != null)
				return str.stringValue();
			JSONArray strs = val.isArray();
			if (strs != null) {
				String[] ret = new String[strs.size()];
				for (int i = 0; i < strs.size(); i++) {
					ret[i] = strs.get(i).isString().stringValue();
				}
				return ret;
			}
			return null;
		}
	}

	/**
	 * Writes a Double or a Double[]. A Double[] becomes a JSON array, as for the four-valued FD
	 * display position.
	 */
	private static class JSONConvDbl implements JSONConv {
		@Override
		public JSONValue convert(Value el) {
			Object ele = el.val();
			if (ele instanceof Double[]) {
				Double[] eles = (Double[]) ele;
				JSONArray arr = new JSONArray();
				for (int i = 0; i < eles.length; i++) {
					arr.set(i, new JSONNumber(eles[i]));
				}
				return arr;
			} else {
				return new JSONNumber((Double) el.val());
			}
		}

		@Override
		public Object convert(JSONValue val) {
			// An array is tested first. Anything else must be a JSON number, because isNumber() is
			// dereferenced directly.
			JSONArray nums = val.isArray();
			if (nums != null) {
				Double[] ret = new Double[nums.size()];
				for (int i = 0; i < nums.size(); i++) {
					ret[i] = nums.get(i).isNumber().doubleValue();
				}
				return ret;
			}
			return val.isNumber().doubleValue();
		}
	}

	/**
	 * Same shape as the double converter, but it reads back as Integer or Integer[]. JSONNumber
	 * stores a double, so integers widen when written.
	 */
	private static class JSONConvInt implements JSONConv {
		@Override
		public JSONValue convert(Value el) {
			Object ele = el.val();
			if (ele instanceof Integer[]) {
				Integer[] eles = (Integer[]) ele;
				JSONArray arr = new JSONArray();
				for (int i = 0; i < eles.length; i++) {
					arr.set(i, new JSONNumber(eles[i]));
				}
				return arr;
			} else {
				return new JSONNumber((Integer) el.val());
			}
		}

		@Override
		public Object convert(JSONValue val) {
			JSONArray nums = val.isArray();
			if (nums != null) {
				Integer[] ret = new Integer[nums.size()];
				for (int i = 0; i < nums.size(); i++) {
					// The cast truncates toward zero, so a stored 2.9 reads back as 2.
					ret[i] = (int) nums.get(i).isNumber().doubleValue();
				}
				return ret;
			}
			return (int) val.isNumber().doubleValue();
		}
	}
	
	/**
	 * Keyed by VR string. VRs that are not listed here, such as LO, CS, SH and UI, resolve to
	 * fallback.
	 */
	private static Map<String, JSONConv> conv = new HashMap<String, JSONConv>();
	private static JSONConv fallback;

	static {
		fallback = new JSONConvStr();
		// The converters hold no state, so one instance of each serves several VRs.
		JSONConv dbl = new JSONConvDbl(), inu = new JSONConvInt();
		conv.put(VR.DS, dbl);
		conv.put(VR.FL, dbl);
		conv.put(VR.FD, dbl);
		conv.put(VR.IS, inu);
		conv.put(VR.SL, inu);
		conv.put(VR.SS, inu);
		conv.put(VR.UL, inu);
		conv.put(VR.US, inu);
		// AT values are tag numbers, such as a SelectorAttribute, so they round-trip as integers.
		conv.put(VR.AT, inu);
	}

	/**
	 * Array index i holds dcms.get(i), which keeps the sequence's item order.
	 */
	public static JSONArray toJSON(List<DcmObj> dcms) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < dcms.size(); i++) {
			arr.set(i, toJSON(dcms.get(i)));
		}
		return arr;
	}

	public static JSONObject toJSON(DcmObj dcm) {
		JSONObject obj = new JSONObject();

		Iterator<Value> itr;
		// Iteration follows HashMap order, not tag order, so JSON keys come out unsorted.
		for (itr = dcm.values().iterator(); itr.hasNext();) {
			Value el = itr.next();
			// Example: Modality 524384 gives "80060", so padding 3 prepends "000" to make
			// "00080060". Padding widths from 1 to 4 are handled, and other lengths pass through
			// unchanged.
			String hexTag = Integer.toHexString(el.tag()).toUpperCase();
			int hexPadd = 8 - hexTag.length();
			switch (hexPadd) {
			case 1:
				hexTag = "0" + hexTag;
				break;
			case 2:
				hexTag = "00" + hexTag;
				break;
			case 3:
				hexTag = "000" + hexTag;
				break;
			case 4:
				hexTag = "0000" + hexTag;
				break;
			default:
				break;
			}
			if (el.vr().equals(VR.SQ)) {
				// An SQ payload is a List<DcmObj>, so each item is converted recursively.
				obj.put(hexTag, toSequence(toJSON((List<DcmObj>) el.val)));
			} else {
				obj.put(hexTag, toEntry(el));
			}
		}

		return obj;
	}

	private static JSONObject toEntry(Value el) {
		JSONObject obj = new JSONObject();
		String vr = el.vr();
		// A missing VR entry falls back to the string converter.
		JSONConv cv = conv.get(vr);
		if (null == cv)
			cv = fallback;

		obj.put("vr", new JSONString(vr));
		obj.put("Value", cv.convert(el));

		return obj;
	}

	private static JSONObject toSequence(JSONArray arr) {
		JSONObject obj = new JSONObject();
		// Mirrors toEntry, but "Value" is an array of item objects.
		obj.put("vr", new JSONString(VR.SQ));
		obj.put("Value", arr);
		return obj;
	}
	
	/**
	 * Rebuilds a DcmObj from the shape that toJSON writes. Each key must name a tag registered in
	 * Tags, or the Value constructor throws.
	 */
	public static DcmObj toDcm(JSONObject json) {
		DcmObj dcm = new DcmObj();
		Iterator<String> keyItr = json.keySet().iterator();
		while (keyItr.hasNext()) {
			String key = keyItr.next();
			// Reverses the hex key, so "00080060" becomes 524384.
			int tag = Integer.parseInt(key, 16);
			JSONObject val = json.get(key).isObject();
			String vr = val.get("vr").isString().stringValue();
			if (VR.SQ.equals(vr)) {
				// The one-argument Value creates an empty list, and put returns it so the parsed
				// items can be appended in order.
				List<DcmObj> seq = (List<DcmObj>) dcm.put(new Value(tag));
				JSONArray vals = val.get("Value").isArray();
				for (int v = 0; v < vals.size(); v++) {
					JSONObject sub = vals.get(v).isObject();
					seq.add(toDcm(sub));
				}
			} else {
				JSONConv cv = conv.get(vr);
				if (null == cv)
					cv = fallback;
				// The VR comes from the JSON entry rather than from the tag definition, so the
				// JSON's "vr" field picks the converter.
				dcm.put(new Value(tag, cv.convert(val.get("Value"))));
			}
		}
		return dcm;
	}
}
