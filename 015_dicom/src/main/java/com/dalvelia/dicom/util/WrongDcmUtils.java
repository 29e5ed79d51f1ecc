/*
 * Converts dcm4che2 DICOM objects to JSON and back. Each element becomes a key of eight uppercase
 * hex digits holding an object with a "vr" code and its data under "Value" or "InlineBinary".
 * Sequences become arrays of nested objects, built recursively. A static table picks a JSONConv
 * converter per VR, and the same converter writes the JSON in toJSON and reads it back in toDcm.
 * Any VR without an entry uses the plain string converter. The two date converters each hold a
 * SimpleDateFormat that every caller shares.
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

public class WrongDcmUtils {

    /**
     * Tag keys in the same eight-digit uppercase form that toHexTag produces, so they can be
     * passed to getString.
     */
    public static final String TagStudyInstanceUID         = "0020000D";
    public static final String TagStudyDate                = "00080020";
    public static final String TagSeriesInstanceUID        = "0020000E";

    /**
     * Returning false drops the element from the JSON output; for a sequence this drops its whole
     * nested subtree, because items are only visited through accepted elements.
     */
    public static interface DicomElementFilter {
        public boolean accept(DicomElement el);
    }


    /**
     * A converter writes its result under the key from getAttributeName, and reconvert reads that
     * same key back, so both directions must agree on it.
     */
    private static interface JSONConv {
        public String getAttributeName();

        /**
         * Retrieves the contents of the dicom element as a JSON compatible attribute.
         */
        public Object convert(DicomElement el, SpecificCharacterSet cs);

        /**
         * Puts the value of the given JSON Entry as a dicom element in the dicom object
         */
        public void reconvert(JSONObject obj, DicomObject dcm, int tg, VR vr);
    }
    
    /**
     * Converts binary o values into base64 strings
     */
    private static class JSONConvBase64 implements JSONConv {
        public String getAttributeName() {
            return InlineBinary;
        }
        /**
         * Encodes the element's raw bytes as Base64 text; reconvert decodes the same string back
         * into bytes for OB and OW elements.
         */
        public String convert(DicomElement el, SpecificCharacterSet cs) {
            return new String(Base64.encodeToByte(el.getBytes()));
        }

        public void reconvert(JSONObject obj, DicomObject dcm, int tg, VR vr) {
            dcm.putBytes(tg, vr, Base64.decode(obj.getString(getAttributeName())));
        }
    }


    /**
     * Converts date attributes
     */
    private static class JSONConvDA implements JSONConv {
        /**
         * One formatter per converter instance, shared by all threads because the instance sits in
         * the static conv map.
         */
        private SimpleDateFormat df;

        public JSONConvDA() {
            df = new SimpleDateFormat("yyyyMMdd");
        }
        public String getAttributeName() {
            return Value;
        }
        /**
         * Returns null when the element has no date values, and otherwise one "yyyyMMdd" string
         * per date, e.g. a date of 1 March 2020 becomes "20200301".
         */
        public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
            Date[] vals = el.getDates(false);
            if (vals == null) {
                return null;
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < vals.length; i++) {
                arr.put(convert(vals[i]));
            }
            return arr;
        }

        public void reconvert(JSONObject obj, DicomObject dcm, int tg, VR vr) {
            // Accepts either an array of date strings or a single string under Value; the single
            // form falls through to getString.
            JSONArray arr = obj.optJSONArray(getAttributeName());
            if (arr != null) {
                Date[] vals = new Date[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    Date v = convert(arr.getString(i));
                    // If any entry fails to parse, the method returns without writing anything, so
                    // the element is left out entirely instead of being partly filled.
                    if (v == null) {
                        return;
                    }
                    vals[i] = v;
                }
                dcm.putDates(tg, vr, vals);
            }
            else {
                Date date = convert(obj.getString(getAttributeName()));
                if (date != null) {
                    dcm.putDate(tg, vr, date);
                }
            }
        }

        private Date convert(String d) {
            try {
                // SimpleDateFormat keeps mutable state while parsing and formatting, so calls on
                // the shared instance are serialised.
                synchronized (df) {
                    return df.parse(d);
                }
            }
            catch (Throwable e) {
                // Parse failures are printed and turned into null, which the callers use to skip
                // the value.
                e.printStackTrace();
                return null;
            }
        }

        private String convert(Date d) {
            try {
                synchronized (df) {
                    return df.format(d);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    /**
     * Converts Datetime attributes
     */
    private static class JSONConvDATM implements JSONConv {
        private SimpleDateFormat df;

        public JSONConvDATM() {
            // Same flow as the date converter but with time of day to the second, e.g.
            // "20200301143005".
            df = new SimpleDateFormat("yyyyMMddHHmmss");
        }
        public String getAttributeName() {
            return Value;
        }
        public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
            Date[] vals = el.getDates(false);
            if (vals == null) {
                return null;
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < vals.length; i++) {
                arr.put(convert(vals[i]));
            }
            return arr;
        }

        public void reconvert(JSONObject obj, DicomObject dcm, int tg, VR vr) {
            JSONArray arr = obj.optJSONArray(getAttributeName());
            if (arr != null) {
                Date[] vals = new Date[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    Date v = convert(arr.getString(i));
                    // A single bad entry aborts the whole element, as in the date converter.
                    if (v == null) {
                        return;
                    }
                    vals[i] = v;
                }
                dcm.putDates(tg, vr, vals);
            }
            else {
                Date date = convert(obj.getString(getAttributeName()));
                if (date != null) {
                    dcm.putDate(tg, vr, date);
                }
            }
        }

        private Date convert(String d) {
            try {
                synchronized (df) {
                    return df.parse(d);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        private String convert(Date d) {
            try {
                synchronized (df) {
                    return df.format(d);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    /**
     * Converts numbers into their correct format
     */
    private static class JSONConvDbl implements JSONConv {
        public String getAttributeName() {
            return Value;
        }

        public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
            // Returns null when the element has no numeric values; otherwise each double is copied
            // into the array unchanged.
            double[] vals = el.getDoubles(false);
            if (vals == null) {
                return null;
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < vals.length; i++) {
                arr.put(vals[i]);
            }
            return arr;
        }

        public void reconvert(JSONObject obj, DicomObject dcm, int tg, VR vr) {
            JSONArray arr = obj.optJSONArray(getAttributeName());
            if (arr != null) {
                double[] vals = new double[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    vals[i] = arr.getDouble(i);
                }
                dcm.putDoubles(tg, vr, vals);
            }
            else {
                // A bare number under Value, instead of an array, is stored as a single value.
                dcm.putDouble(tg, vr, obj.getDouble(getAttributeName()));
            }
        }
    }

    /**
     * Converts numbers into their correct format
     */
    private static class JSONConvInt implements JSONConv {
        public String getAttributeName() {
            return Value;
        }

        public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
            // Used for IS and the binary integer VRs alike; each value is read through getInts.
            int[] vals = el.getInts(false);
            if (vals == null) {
                return null;
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < vals.length; i++) {
                arr.put(vals[i]);
            }
            return arr;
        }

        public void reconvert(JSONObject obj, DicomObject dcm, int tg, VR vr) {
            JSONArray arr = obj.optJSONArray(getAttributeName());
            if (arr != null) {
                int[] vals = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    vals[i] = arr.getInt(i);
                }
                dcm.putInts(tg, vr, vals);
            }
            else {
                // The non-array form stores one integer and throws if Value is missing or not
                // numeric.
                dcm.putInt(tg, vr, obj.getInt(getAttributeName()));
            }
        }
    }



    /**
     * Splits each person name into its Alphabetic, Ideographic and Phonetic parts, one JSON object
     * per value.
     */
    private static class JSONConvPerson implements JSONConv {

        public String getAttributeName() {
            return Value;
        }

        public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
            // Strings are decoded with the dataset's character set, which toEntry passes in.
            String[] vals = el.getStrings(cs, false);
            if (vals == null) {
                return null;
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < vals.length; i++) {
                JSONObject obj = new JSONObject();
                String val = vals[i];
                // Components are separated by "="; split with a negative limit keeps empty parts,
                // so "Doe^John==Ph" yields Alphabetic "Doe^John" and puts "Ph" under Phonetic.
                String[] parts = val.split("=", -1);

                // Alphapetic
                if (parts.length > 0) {
                    String alpha = parts[0];
                    obj.put(Alphabetic, alpha);
                }
                else {
                    obj.put(Alphabetic, "");
                }

                // Ideographic
                if (parts.length > 1) {
                    String ideog = parts[1];
                    // Empty ideographic or phonetic parts are left out, so "Doe^John" gives only
                    // an Alphabetic key.
                    if (ideog != null && !ideog.isEmpty()) {
                        obj.put(Ideographic, ideog);
                    }
                }

                // Phonetic
                if (parts.length > 2) {
                    String phone = parts[2];
                    if (phone != null && !phone.isEmpty()) {
                        obj.put(Phonetic, phone);
                    }
                }
                arr.put(obj);
            }
            return arr;
        }

        public void reconvert(JSONObject obj, DicomObject dcm, int tg, VR vr) {
            // Each array entry must be an object with name parts; a plain string under Value takes
            // the single-string path instead.
            JSONArray arr = obj.optJSONArray(getAttributeName());
            if (arr != null) {
                String[] vals = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    vals[i] = reConvert(arr.getJSONObject(i));
                }
                dcm.putStrings(tg, vr, vals);
            }
            else {
                // A plain string is stored verbatim, with no splitting into parts.
                dcm.putString(tg, vr, obj.getString(getAttributeName()));
            }
        }

        private String reConvert(JSONObject obj) {
            // A missing Alphabetic gives an empty first component.
            String alpha = obj.optString(Alphabetic, "");
            // Absent parts stay null. For example, {"Alphabetic":"Doe^John","Phonetic":"Ph"} gives
            // "Doe^John" then "=" then "=Ph", which is "Doe^John==Ph".
            String ideog = obj.optString(Ideographic, null);
            String phone = obj.optString(Phonetic, null);
            String ret = alpha;
            // Separators are added only when a second or third part exists, so a bare Alphabetic
            // name is returned without trailing "=".
            if (ideog != null || phone != null) {
                ret += (ideog != null ? "="+ideog : "=");
                ret += (phone != null ? "="+phone : "=");
            }
            return ret;
        }

    }



    /**
     * Converts strings into their correct format
     */
    private static class JSONConvStr implements JSONConv {

        public String getAttributeName() {
            return Value;
        }

        /**
         * Default converter for any VR with no entry in conv, such as UI, CS, LO or TM; values are
         * decoded with the dataset's character set.
         */
        public JSONArray convert(DicomElement el, SpecificCharacterSet cs) {
            String[] vals = el.getStrings(cs, false);
            if (vals == null) {
                return null;
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < vals.length; i++) {
                arr.put(vals[i]);
            }
            return arr;
        }

        public void reconvert(JSONObject obj, DicomObject dcm, int tg, VR vr) {
            // Array entries are read with getString, and a single string under Value is stored as
            // one value.
            JSONArray arr = obj.optJSONArray(getAttributeName());
            if (arr != null) {
                String[] vals = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    vals[i] = arr.getString(i);
                }
                dcm.putStrings(tg, vr, vals);
            }
            else {
                dcm.putString(tg, vr, obj.getString(getAttributeName()));
            }
        }
    }

    /**
     * JSON keys shared by the converters, toEntry, toSequence and toDcm.
     */
    private static final String InlineBinary = "InlineBinary";
    private static final String Value = "Value";
    private static final String Alphabetic = "Alphabetic";
    private static final String Ideographic = "Ideographic";
    private static final String Phonetic = "Phonetic";

    /**
     * Maps a VR to its converter; filled once in the static block and only read afterwards.
     */
    private static Map<VR, JSONConv> conv = new HashMap<VR, JSONConv>();
    /**
     * Used by getConv whenever conv has no entry for a VR.
     */
    private static JSONConv fallback;

    /**
     * Only these VR codes can be read back by toDcm; any other code maps to null and the entry is
     * skipped.
     */
    private static Map<String, VR> vrLookup = new HashMap<String, VR>();

    static {
        // The fallback must be set before any lookup, which the static initializer guarantees.
        fallback = new JSONConvStr();

        // Each converter instance is shared by several VRs. For the date converters this means one
        // formatter serves all DA or all DT elements.
        JSONConv dbl = new JSONConvDbl();
        JSONConv inu = new JSONConvInt();
        JSONConv b64 = new JSONConvBase64();
        JSONConv dtm = new JSONConvDATM();
        JSONConv dat = new JSONConvDA();
        JSONConv per = new JSONConvPerson();

        // Double Conversions
        conv.put(VR.DS, dbl);
        conv.put(VR.FL, dbl);
        conv.put(VR.FD, dbl);

        // int conversions
        conv.put(VR.IS, inu);
        conv.put(VR.SL, inu);
        conv.put(VR.SS, inu);
        conv.put(VR.UL, inu);
        conv.put(VR.US, inu);

        // Binary data conversions
        conv.put(VR.OB, b64);
        conv.put(VR.OW, b64);

        // Date time conversions
        conv.put(VR.DT, dtm);
        conv.put(VR.DA, dat);

        // Person name conversions
        conv.put(VR.PN, per);


        // Codes read back from JSON; SQ is handled directly in toDcm, and the rest go through
        // getConv.
        vrLookup.put("UI", VR.UI);
        vrLookup.put("DT", VR.DT);
        vrLookup.put("DA", VR.DA);
        vrLookup.put("CS", VR.CS);
        vrLookup.put("PN", VR.PN);
        vrLookup.put("LO", VR.LO);
        vrLookup.put("DS", VR.DS);
        vrLookup.put("FL", VR.FL);
        vrLookup.put("FD", VR.FD);
        vrLookup.put("SH", VR.SH);
        vrLookup.put("TM", VR.TM);
        vrLookup.put("AE", VR.AE);
        vrLookup.put("AS", VR.AS);
        vrLookup.put("LT", VR.LT);
        vrLookup.put("ST", VR.ST);
        vrLookup.put("UT", VR.UT);
        vrLookup.put("SQ", VR.SQ);
        vrLookup.put("IS", VR.IS);
        vrLookup.put("SL", VR.SL);
        vrLookup.put("SS", VR.SS);
        vrLookup.put("UL", VR.UL);
        vrLookup.put("US", VR.US);
        vrLookup.put("OB", VR.OB);
        vrLookup.put("OW", VR.OW);
    }



    /**
     * Pads results of four to seven hex digits to eight, e.g. 0x00080020 gives "80020" (five
     * digits), which is padded with three zeros to "00080020".
     */
    public static String toHexTag(int tag) {
        String hexTag = Integer.toHexString(tag).toUpperCase();
        int hexPadd = 8-hexTag.length();
        switch (hexPadd) {
        case 4: hexTag = "0000"+hexTag;break;
        case 3: hexTag = "000"+hexTag;break;
        case 2: hexTag = "00"+hexTag;break;
        case 1: hexTag = "0"+hexTag;break;
        default:
            break;
        }
        return hexTag;
    }


    /**
     * Limits the console warning to the first ten calls of the list overload without a filter.
     */
    private static int displayWarnings = 10;

    /**
     * Prints the warning while the counter is positive, then converts each object with no filter.
     */
    public static JSONArray toJSON(List<DicomObject> dcms) {
        if (displayWarnings > 0) {
            System.out.println("WARNING: Using patched QIDO Version!!!!!!");
            displayWarnings--;
        }
        return toJSON(dcms, null);
    }

    /**
     * Output keeps the list order, with one JSON object per DicomObject.
     */
    public static JSONArray toJSON(List<DicomObject> dcms, DicomElementFilter filter) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < dcms.size(); i++) {
            arr.put(toJSON(dcms.get(i), filter));
        }
        return arr;
    }

    public static JSONObject toJSON(DicomObject dcm) {
        return toJSON(dcm, null);
    }
    /**
     * Elements are visited in the dataset's iteration order, and each tag becomes one key of the
     * result.
     */
    public static JSONObject toJSON(DicomObject dcm, DicomElementFilter filter) {
        JSONObject obj = new JSONObject();
        Iterator<DicomElement> itr = dcm.iterator();
        while (itr.hasNext()) {
            DicomElement el = itr.next();
            if (filter != null && !filter.accept(el)) {
                continue;
            }
            // The code treats a count of -1 as a plain value element and any other count,
            // including zero, as a sequence.
            int size = el.countItems();
            String hexTag = toHexTag(el.tag());
            if (size == -1) {
                // The character set comes from the object that holds the element, so nested items
                // use their own set.
                obj.put(hexTag, toEntry(el, dcm.getSpecificCharacterSet()));
            }
            else {
                // Nested items are converted with the same filter and then wrapped as an SQ entry.
                obj.put(hexTag, toSequence(toJSON(el, filter)));
            }
        }
        return obj;
    }

    /**
     * Converts every item of a sequence in order; an empty sequence yields an empty array.
     */
    private static JSONArray toJSON(DicomElement seq, DicomElementFilter filter) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < seq.countItems(); i++) {
            arr.put(toJSON(seq.getDicomObject(i), filter));
        }
        return arr;
    }


    private static JSONObject toEntry(DicomElement el, SpecificCharacterSet cs) {
        JSONObject obj = new JSONObject();

        // Private tags are not converted. They get vr "UN" and a one-entry "?" placeholder, and
        // toDcm skips them because "UN" is not in vrLookup.
        if (TagUtils.isPrivateDataElement(el.tag())) {
            obj.put("vr", "UN");
            obj.put(Value, new JSONArray().put("?"));
        }
        else {
            // The VR's text form is written as "vr", which toDcm looks up again in vrLookup.
            String vr = el.vr().toString();
            JSONConv cv = getConv(el.vr());
            obj.put("vr", vr);
            obj.put(cv.getAttributeName(), cv.convert(el, cs));
        }

        return obj;
    }

    /**
     * Never returns null, because unmapped VRs fall back to the string converter.
     */
    private static JSONConv getConv(VR vr) {
        JSONConv cv = conv.get(vr);
        if (cv == null) {
            cv = fallback;
        }
        return cv;
    }


    /**
     * Wraps converted items as {"vr":"SQ","Value":[...]}, the shape toDcm expects for sequences.
     */
    private static JSONObject toSequence(JSONArray arr) {
        JSONObject obj = new JSONObject();
        obj.put("vr", "SQ");
        obj.put(Value, arr);
        return obj;
    }


    /**
     * Rebuilds a fresh BasicDicomObject from the shape toJSON produces, recursing into SQ entries.
     */
    public static DicomObject toDcm(JSONObject obj) {
        DicomObject dcm = new BasicDicomObject();
        Iterator<String> itr = obj.keys();
        while (itr.hasNext()) {
            String tagStr = itr.next();
            // Keys are parsed as hex, e.g. "0020000D" gives 0x0020000D.
            int tag = Integer.parseInt(tagStr, 16);
            JSONObject entry = obj.getJSONObject(tagStr);
            String vrStr = entry.getString("vr");
            VR vr = vrLookup.get(vrStr);
            // Sequences are rebuilt item by item: putSequence creates the element and each nested
            // JSON object is converted recursively.
            if (vr == VR.SQ) {
                JSONArray arr = entry.getJSONArray(Value);
                DicomElement seq = dcm.putSequence(tag);
                for (int i = 0; i < arr.length(); i++) {
                    seq.addDicomObject(toDcm(arr.getJSONObject(i)));
                }
            }
            else if (vr != null) {
                JSONConv c = getConv(vr);
                // Codes not in vrLookup, such as the UN placeholder for private tags, are skipped.
                c.reconvert(entry, dcm, tag, vr);
            }
        }
        return dcm;
    }


    /**
     * Reads the first value of a tag key such as TagStudyInstanceUID.
     */
    public static String getString(JSONObject dcm, String tag) {
        return getString(dcm, tag, 0);
    }

    /**
     * The value is read from the Value array at position idx, where idx 0 is the first value.
     */
    public static String getString(JSONObject dcm, String tag, int idx) {
        JSONObject tagObj = dcm.getJSONObject(tag);
        if (tagObj == null) {
            return null;
        }
        JSONArray valArr = tagObj.getJSONArray("Value");
        // An index past the end of the array returns null instead of throwing.
        if (valArr != null && idx < valArr.length()) {
            return valArr.getString(idx);
        }
        else {
            return null;
        }
    }

}
