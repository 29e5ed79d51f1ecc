/*
 * Converts dcm4che DICOM objects to and from a JSON form keyed by eight-digit uppercase hex tags,
 * where each entry holds a "vr" string plus either a "Value" or an "InlineBinary" attribute.
 * toJSON walks a dataset's elements, recursing into sequence items, and hands each primitive
 * element to the converter registered for its VR in the static conv map, falling back to plain
 * strings. toDcm reverses this by resolving each entry's "vr" text through vrLookup and calling
 * the same converter's reconvert. getString reads single values back out of the JSON form. The
 * converters are single static instances shared by every caller, so the date converters guard
 * their formatters with locks.
 */
package com.dalvelia.dicom.util;

import com.dalvelia.utils.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.SpecificCharacterSet;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.TagUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DcmUtils {
	/**
	 * Tag keys as they appear in the JSON form built by toJSON, usable directly as the tag
	 * argument of getString.
	 */
	public static final String TagStudyInstanceUID = "0020000D";
	public static final String TagStudyDate = "00080020";
	public static final String TagSeriesInstanceUID = "0020000E";

	/**
	 * Consulted by toJSON for every element at every nesting level; a rejected element is skipped,
	 * and rejecting a sequence element drops all of its items with it.
	 */
	public static interface DicomElementFilter {
		public boolean accept(DicomElement el);
	}
	
	private static final String Value = "Value";
	private static final String InlineBinary = "InlineBinary";
	private static final String Alphabetic = "Alphabetic";
	private static final String Ideographic = "Ideographic";
	private static final String Phonetic = "Phonetic";

	/**
	 * Per-VR strategy: getAttributeName is the JSON key that carries the payload, convert builds
	 * that payload from an element, and reconvert writes an entry back into a DicomObject under
	 * the given tag and VR.
	 */
	private static interface JSONConv {
		public String getAttributeName();
		public Object convert(DicomElement el, SpecificCharacterSet cs);
		public void reconvert(JSONObject obj, DicomObject dcm, int tag, VR vr);
	}

	private static class JSONConvBase64 implements JSONConv {
		@Override
		public String getAttributeName() {
			return InlineBinary;
		}

		@Override
		public String convert(DicomElement el, SpecificCharacterSet cs) {
			return new String(Base64.encodeToByte(el.getBytes()));
		}

		@Override
		public void reconvert(JSONObject obj, DicomObject dcm, int tag, VR vr) {
			// toEntry writes no InlineBinary for an empty element, so the missing key is read back
			// as a null element rather than zero bytes.
			if (obj.has(getAttributeName()))
				dcm.putBytes(tag, vr, Base64.decode(obj.getString(getAttributeName())));
			else
				dcm.putNull(tag, vr);
		}
	}

	private static class JSONConvDA implements JSONConv {
		/**
		 * One instance is registered in conv and shared across threads; SimpleDateFormat is not
		 * thread-safe, which is why both convert helpers lock on it.
		 */
		private SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		@Override
		public String getAttributeName() {
			return Value;
		}

		@Override
		public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
			Date[] vals = el.getDates(false);
			if (vals == null)
				return null;
			JSONArray arr = new JSONArray();
			for (int i=0; i<vals.length; i++) {
				// A date that fails to format is printed and stored as null in the array.
				arr.put(convert(vals[i]));
			}
			return arr;
		}

		@Override
		public void reconvert(JSONObject obj, DicomObject dcm, int tag, VR vr) {
			JSONArray arr = obj.optJSONArray(getAttributeName());
			if (arr != null) {
				Date[] vals = new Date[arr.length()];
				for (int i=0; i<arr.length(); i++) {
					Date v = convert(arr.getString(i));
					// One unparseable string aborts the whole tag: nothing is written, not even a
					// null element.
					if (v == null)
						return;
					vals[i] = v;
				}
				dcm.putDates(tag, vr, vals);
			} else {
				// convert single value
				if (obj.has(getAttributeName())) {
					Date date = convert(obj.getString(getAttributeName()));
					if (date != null)
						dcm.putDate(tag, vr, date);
				} else
					dcm.putNull(tag,  vr);
			}
		}

		/**
		 * Parse failures are printed and reported as null so that reconvert can decide what to
		 * skip.
		 */
		private Date convert(String d) {
			try {
				synchronized (df) {
					return df.parse(d);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
			return null;
		}

		private String convert(Date d) {
			try {
				synchronized (df) {
					return df.format(d);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
			return null;
		}
	}

	private static class JSONConvDATM implements JSONConv {
		/**
		 * Formatting stops at whole seconds, so milliseconds held in the Date are dropped in the
		 * JSON text.
		 */
		private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

		@Override
		public String getAttributeName() {
			return Value;
		}

		@Override
		public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
			Date[] vals = el.getDates(false);
			if (vals == null)
				return null;
			JSONArray arr = new JSONArray();
			for (int i=0; i<vals.length; i++) {
				arr.put(convert(vals[i]));
			}
			return arr;
		}

		@Override
		public void reconvert(JSONObject obj, DicomObject dcm, int tag, VR vr) {
			JSONArray arr = obj.optJSONArray(getAttributeName());
			if (arr != null) {
				Date[] vals = new Date[arr.length()];
				for (int i=0; i<arr.length(); i++) {
					// As with DA, a single unparseable entry leaves the tag unwritten.
					Date v = convert(arr.getString(i));
					if (v == null)
						return;
					vals[i] = v;
				}
				dcm.putDates(tag, vr, vals);
			} else {
				// convert single value
				if (obj.has(getAttributeName())) {
					Date date = convert(obj.getString(getAttributeName()));
					if (date != null)
						dcm.putDate(tag, vr, date);
				} else
					dcm.putNull(tag, vr);
			}
		}

		private Date convert(String d) {
			try {
				synchronized (df) {
					return df.parse(d);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
			return null;
		}

		private String convert(Date d) {
			try {
				synchronized (df) {
					return df.format(d);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
			return null;
		}
	}

	private static class JSONConvDbl implements JSONConv {
		@Override
		public String getAttributeName() {
			return Value;
		}

		@Override
		public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
			// DS, FL and FD all travel as JSON numbers through this path.
			double[] vals = el.getDoubles(false);
			if (vals == null)
				return null;
			JSONArray arr = new JSONArray();
			for (int i=0; i<vals.length; i++)
				arr.put(vals[i]);
			return arr;			
		}

		@Override
		public void reconvert(JSONObject obj, DicomObject dcm, int tag, VR vr) {
			JSONArray arr = obj.optJSONArray(getAttributeName());
			if (arr != null) {
				double[] vals = new double[arr.length()];
				for (int i=0; i<arr.length(); i++) {
					vals[i] = arr.getDouble(i);
				}
				dcm.putDoubles(tag, vr, vals);
			} else {
				// single value
				if (obj.has(getAttributeName())) {
					// A non-array Value is taken as a single number; an absent Value means toEntry
					// saw an empty element, so it becomes a null element.
					dcm.putDouble(tag, vr, obj.getDouble(getAttributeName()));
				} else
					dcm.putNull(tag, vr);
			}
		}	
	}

	private static class JSONConvInt implements JSONConv {
		@Override
		public String getAttributeName() {
			return Value;
		}

		@Override
		public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
			// IS, SL, SS, UL and US all map here and are read as Java ints.
			int[] vals = el.getInts(false);
			if (vals == null)
				return null;
			JSONArray arr = new JSONArray();
			for (int i=0; i<vals.length; i++)
				arr.put(vals[i]);
			return arr;			
		}

		@Override
		public void reconvert(JSONObject obj, DicomObject dcm, int tag, VR vr) {
			JSONArray arr = obj.optJSONArray(getAttributeName());
			if (arr != null) {
				int[] vals = new int[arr.length()];
				for (int i=0; i<arr.length(); i++) {
					vals[i] = arr.getInt(i);
				}
				dcm.putInts(tag, vr, vals);
			} else {
				// single value
				if (obj.has(getAttributeName())) {
					dcm.putInt(tag, vr, obj.getInt(getAttributeName()));
				} else
					dcm.putNull(tag, vr);
			}
		}	
	}

	private static class JSONConvPerson implements JSONConv {
		@Override
		public String getAttributeName() {
			return Value;
		}

		@Override
		public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
			// Strings are decoded with the dataset's character set passed in from toJSON.
			String[] vals = el.getStrings(cs, false);
			if (vals == null)
				return null;
			JSONArray arr = new JSONArray();
			// Each value becomes one object; "Doe^John=ideo=" gives Alphabetic "Doe^John" and
			// Ideographic "ideo", and the empty phonetic part is omitted instead of stored as "".
			for (int i=0; i< vals.length; i++) {
				JSONObject obj = new JSONObject();
				String val = vals[i];
				// split with a negative limit keeps empty parts, so "A==C" yields "A", "" and "C"
				// and the phonetic part stays Phonetic.
				String[] parts = val.split("=", -1);
				if (parts.length > 0) {
					String alpha = parts[0];
					obj.put(Alphabetic, alpha);
				} else
					obj.put(Alphabetic, ""); // empty alphabetic part
				if (parts.length > 1) {
					String ideog = parts[1];
					if (ideog != null && !ideog.isEmpty())
						obj.put(Ideographic, ideog);
				}
				if (parts.length > 2) {
					String phone = parts[2];
					if (phone != null && !phone.isEmpty())
						obj.put(Phonetic, phone);
				}
				arr.put(obj);
			}
			return arr;
		}

		@Override
		public void reconvert(JSONObject obj, DicomObject dcm, int tag, VR vr) {
			JSONArray arr = obj.optJSONArray(getAttributeName());
			// Array entries must be name objects built by convert; any other Value is written as
			// one raw string, and a missing Value gives "" through optString.
			if (arr != null) {
				String[] vals = new String[arr.length()];
				for (int i=0; i<arr.length(); i++) {
					vals[i] = reConvert(arr.getJSONObject(i));
				}
				dcm.putStrings(tag, vr, vals);
				return;
			} else
				dcm.putString(tag,  vr,  obj.optString(getAttributeName()));
		}

		/**
		 * Rebuilds the '='-separated form; with only Phonetic set,
		 * {"Alphabetic":"A","Phonetic":"P"} gives "A==P". A missing Alphabetic gives an empty
		 * first component.
		 */
		private String reConvert(JSONObject obj) {
			String alpha = obj.optString(Alphabetic, "");
			// Null defaults let reConvert tell an absent component from an empty one.
			String ideog = obj.optString(Ideographic, null);
			String phone = obj.optString(Phonetic, null);
			String ret = alpha;
			if (ideog != null || phone != null) {
				ret += ideog != null ? "="+ideog : "=";
				ret += phone != null ? "="+phone : "=";
			}
			return ret;
		}
	}

	private static class JSONConvStr implements JSONConv {
		@Override
		public String getAttributeName() {
			return Value;
		}

		@Override
		public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
			String[] vals = el.getStrings(cs, false);
			if (vals == null)
				return null;
			JSONArray arr = new JSONArray();
			for (int i=0; i<vals.length; i++)
				arr.put(vals[i]);
			return arr;			
		}

		@Override
		public void reconvert(JSONObject obj, DicomObject dcm, int tag, VR vr) {
			// A non-array or missing Value is written as a single string; optString returns ""
			// when absent, so empty elements read back as empty strings rather than null elements.
			JSONArray arr = obj.optJSONArray(getAttributeName());
			if (arr != null) {
				String[] vals = new String[arr.length()];
				for (int i=0; i<arr.length(); i++)
					vals[i] = arr.getString(i);
				dcm.putStrings(tag, vr, vals);
				return;
			}
			// single value
			dcm.putString(tag, vr, obj.optString(getAttributeName()));
		}
	}

	/**
	 * VRs without an entry here, such as UI, CS or LO, go through the shared string fallback both
	 * when writing JSON and when reading it back.
	 */
	private static Map<VR, JSONConv> conv = new HashMap<VR, JSONConv>();
	private static JSONConv fallback = new JSONConvStr();
	static {
		JSONConv dbl = new JSONConvDbl();
		JSONConv inu = new JSONConvInt();
		JSONConv b64 = new JSONConvBase64();
		JSONConv dtm = new JSONConvDATM();
		JSONConv dat = new JSONConvDA();
		JSONConv per = new JSONConvPerson();
		// float / double converter
		conv.put(VR.DS, dbl);
		conv.put(VR.FL, dbl);
		conv.put(VR.FD, dbl);
		// int converter
		conv.put(VR.IS, inu);
		conv.put(VR.SL, inu);
		conv.put(VR.SS, inu);
		conv.put(VR.UL, inu);
		conv.put(VR.US, inu);
		// base64 converter
		conv.put(VR.OB, b64);
		conv.put(VR.OW, b64);
		// datetime
		conv.put(VR.DT, dtm);
		// date
		conv.put(VR.DA, dat);
		// PN
		conv.put(VR.PN, per);
	}

	/**
	 * Used only by toDcm to turn the JSON "vr" text back into a VR; it covers more VRs than conv,
	 * and the extra ones still resolve to the string fallback.
	 */
	private static Map<String, VR> vrLookup = new HashMap<String, VR>();
	static {
		vrLookup.put("UI", VR.UI);
		vrLookup.put("DT", VR.DT);
		vrLookup.put("DA", VR.DA);
		vrLookup.put("CS", VR.CS);
		vrLookup.put("PN", VR.PN);
		vrLookup.put("LO", VR.LO);
		vrLookup.put("DS", VR.DS);
		vrLookup.put("FD", VR.FD);
		vrLookup.put("SQ", VR.SQ);
		vrLookup.put("IS", VR.IS);
		vrLookup.put("SL", VR.SL);
		vrLookup.put("SS", VR.SS);
		vrLookup.put("UL", VR.UL);
		vrLookup.put("US", VR.US);
		vrLookup.put("OB", VR.OB);
		vrLookup.put("OW", VR.OW);
		vrLookup.put("AE", VR.AE);
		vrLookup.put("AS", VR.AS);
		vrLookup.put("AT", VR.AT);
		vrLookup.put("FL", VR.FL);
		vrLookup.put("LT", VR.LT);
		vrLookup.put("OF", VR.OF);
		vrLookup.put("SH", VR.SH);
		vrLookup.put("ST", VR.ST);
		vrLookup.put("TM", VR.TM);
		vrLookup.put("UN", VR.UN);
		vrLookup.put("UT", VR.UT);
	}

	/**
	 * Pads to eight hex digits for padding counts of one to four: 0x0020000D gives "20000D", so
	 * hexPadd is 2 and the result is "0020000D".
	 */
	public static String toHexTag(int tag) {
		String hexTag = Integer.toHexString(tag).toUpperCase();
		int hexPadd = 8 - hexTag.length();
		switch (hexPadd) {
		case 1:
			hexTag = "0"+hexTag;
			break;
		case 2:
			hexTag = "00"+hexTag;
			break;
		case 3:
			hexTag = "000"+hexTag;
			break;
		case 4:
			hexTag = "0000"+hexTag;
			break;
		}
		return hexTag;
	}

	public static JSONArray toJSON(List<DicomObject> dcms) {
		return toJSON(dcms, null);
	}
	
	public static JSONArray toJSON(List<DicomObject> dcms, DicomElementFilter filter) {
		JSONArray arr = new JSONArray();
		// Output array order follows the input list order.
		for (int i=0; i<dcms.size(); i++) {
			arr.put(toJSON(dcms.get(i), filter));
		}
		return arr;		
	}

	public static JSONObject toJSON(DicomObject dcm) {
		return toJSON(dcm, null);
	}
	
	public static JSONObject toJSON(DicomObject dcm, DicomElementFilter filter) {
		JSONObject obj = new JSONObject();
		Iterator<DicomElement> itr = dcm.iterator();
		while (itr.hasNext()) {
			DicomElement el = itr.next();
			if (filter != null) {
				if (!filter.accept(el))
					continue;
			}
			// countItems returns -1 for non-sequence elements; any other count, zero included, is
			// treated as a sequence and emitted as an SQ entry.
			int size = el.countItems();
			String hexTag = toHexTag(el.tag());
			if (size == -1) {
				// no sub element, so it is a primitive element
				obj.put(hexTag, toEntry(el, dcm.getSpecificCharacterSet()));
			} else {
				// Items are converted with the same filter, so it applies inside nested sequences
				// too.
				obj.put(hexTag, toSequence(toJSON(el, filter)));
			}
		}
		return obj;
	}

	/**
	 * Converts each item of a sequence element in index order into one JSON object per item.
	 */
	private static JSONArray toJSON(DicomElement el, DicomElementFilter filter) {
		JSONArray arr = new JSONArray();
		for (int i=0; i<el.countItems(); i++) {
			arr.put(toJSON(el.getDicomObject(i), filter));
		}
		return arr;
	}

	private static JSONObject toEntry(DicomElement el, SpecificCharacterSet cs) {
		JSONObject obj = new JSONObject();
		// Private elements may carry a VR that does not match their content, so conversion errors
		// are caught here and recorded as UN with a "?" value instead of aborting the whole
		// dataset.
		if (TagUtils.isPrivateDataElement(el.tag())) {
			if (el.isEmpty()) {
				obj.put("vr", "UN");
			} else {
				// try to decode anyway, but if this gives an error revert to UN
				try {
					String vr = el.vr().toString();
					JSONConv cv = getConv(el.vr());
					obj.put("vr", vr);
					obj.put(cv.getAttributeName(), cv.convert(el, cs));
				} catch (Throwable th) {
					// something went wrong, so fallback to UN and put ? into array
					obj.put("vr", "UN");
					obj.put(Value, new JSONArray().put("?"));
				}
			}
		} else {
			String vr = el.vr().toString();
			// Empty elements emit only "vr"; on the way back reconvert finds no payload and writes
			// a null element or, for string VRs, an empty string.
			if (el.isEmpty()) {
				obj.put("vr", vr);
			} else {
				JSONConv cv = getConv(el.vr());
				obj.put("vr", vr);
				obj.put(cv.getAttributeName(), cv.convert(el, cs));
			}
		}
		return obj;
	}
	
	/**
	 * Null VRs and VRs missing from conv both get the string fallback.
	 */
	private static JSONConv getConv(VR vr) {
		JSONConv cv = conv.get(vr);
		if (cv == null)
			cv = fallback;
		return cv;
	}

	/**
	 * Wraps already converted items in the SQ entry shape that toDcm expects.
	 */
	private static JSONObject toSequence(JSONArray arr) {
		JSONObject obj = new JSONObject();
		obj.put("vr", "SQ");
		obj.put(Value, arr);
		return obj;
	}

	public static DicomObject toDcm(JSONObject obj) {
		DicomObject dcm = new BasicDicomObject();
		Iterator<String> itr = obj.keys();
		while (itr.hasNext()) {
			String tagStr = itr.next();
			// Keys are read as hex, so "0020000D" becomes 0x0020000D; a key that is not hex makes
			// parseInt throw NumberFormatException.
			int tag = Integer.parseInt(tagStr, 16);
			JSONObject entry = obj.getJSONObject(tagStr);
			String vrStr = entry.getString("vr");
			VR vr = vrLookup.get(vrStr);
			// A VR string missing from vrLookup yields null, which getConv maps to the string
			// fallback, so such entries come back as strings written with a null VR.
			if (vr == VR.SQ) {
				// An SQ entry must carry a Value array; each item is rebuilt recursively and
				// appended in array order.
				JSONArray arr = entry.getJSONArray(Value);
				DicomElement seq = dcm.putSequence(tag);
				for (int i=0; i<arr.length(); i++) {
					seq.addDicomObject(toDcm(arr.getJSONObject(i)));
				}
			} else {
				JSONConv cv = getConv(vr);
				cv.reconvert(entry, dcm, tag, vr);
			}
		}
		return dcm;
	}
	
	public static String getString(JSONObject dcm, String tag) {
		return getString(dcm, tag, 0);
	}

	/**
	 * Reads Value[idx] of the entry under tag as a string; an idx past the end of the array
	 * returns null, and getString(obj, TagStudyDate) reads the first study date.
	 */
	public static String getString(JSONObject dcm, String tag, int idx) {
		JSONObject tagObj = dcm.getJSONObject(tag);
		if (tagObj == null)
			return null;
		JSONArray valArr = tagObj.getJSONArray(Value);
		if (valArr != null && idx < valArr.length())
			return valArr.getString(idx);
		else
			return null;
	}
}
