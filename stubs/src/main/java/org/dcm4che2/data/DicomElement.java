// Stand-in for the dcm4che2 class org.dcm4che2.data.DicomElement, written for this project: one
// attribute, holding its value as encoded bytes (in the byte order it was read or made in), or the
// items of a sequence, or the fragments of encapsulated pixel data.
package org.dcm4che2.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DicomElement {

	private final int tag;
	private final VR vr;
	private final boolean bigEndian;
	/** The value; null for sequences and fragments. */
	private final byte[] value;
	/** The items (DicomObject) of a sequence or the fragments (byte[]) of pixel data, else null. */
	private final List<Object> items;
	/** The object that holds a sequence: the parent of its items. */
	private final DicomObject owner;

	DicomElement(int tag, VR vr, boolean bigEndian, byte[] value, List<Object> items,
			DicomObject owner) {
		this.tag = tag;
		this.vr = vr;
		this.bigEndian = bigEndian;
		this.value = value;
		this.items = items;
		this.owner = owner;
	}

	public int tag() {
		return tag;
	}

	public VR vr() {
		return vr;
	}

	public boolean bigEndian() {
		return bigEndian;
	}

	public boolean isEmpty() {
		return items != null ? items.isEmpty() : value.length == 0;
	}

	/** Whether this is a sequence or encapsulated pixel data. */
	public boolean hasItems() {
		return items != null;
	}

	/** Items or fragments; -1 for a plain value. */
	public int countItems() {
		return items != null ? items.size() : -1;
	}

	/** The value bytes as encoded, in the byte order of {@link #bigEndian()}. */
	public byte[] getBytes() {
		return value;
	}

	/** The first item, or null. */
	public DicomObject getDicomObject() {
		return items == null || items.isEmpty() ? null : getDicomObject(0);
	}

	public DicomObject getDicomObject(int index) {
		return (DicomObject) items.get(index);
	}

	public DicomObject addDicomObject(DicomObject item) {
		item.setParent(owner);
		items.add(item);
		return item;
	}

	public DicomObject addDicomObject(int index, DicomObject item) {
		item.setParent(owner);
		items.add(index, item);
		return item;
	}

	public DicomObject removeDicomObject(int index) {
		return (DicomObject) items.remove(index);
	}

	public boolean removeDicomObject(DicomObject item) {
		return items.remove(item);
	}

	public byte[] getFragment(int index) {
		return (byte[]) items.get(index);
	}

	public byte[] addFragment(byte[] fragment) {
		items.add(fragment);
		return fragment;
	}

	// Values. The cache flag of the getters is accepted and has no effect: values are decoded on
	// every call.

	/** The values as text; null for an empty value, a sequence or fragments. */
	public String[] getStrings(SpecificCharacterSet cs, boolean cache) {
		if (value == null || value.length == 0)
			return null;
		if (vr.isText() || vr == VR.OB || vr == VR.UN) {
			String s = (cs != null ? cs : SpecificCharacterSet.DEFAULT).decode(value);
			if (s.trim().isEmpty())
				return null;
			if (vr.isSingleText())
				return new String[] { s.replaceFirst("[ \\x00]+$", "") };
			String[] vals = s.split("\\\\", -1);
			for (int i = 0; i < vals.length; i++)
				vals[i] = vals[i].trim();
			return vals;
		}
		String[] vals = new String[value.length / vr.size];
		for (int i = 0; i < vals.length; i++)
			vals[i] = vr == VR.AT ? String.format("%08X", (int) binary(i))
					: vr.isFloat() ? Double.toString(floating(i)) : Long.toString(binary(i));
		return vals;
	}

	public int[] getInts(boolean cache) {
		if (value == null || value.length == 0)
			return null;
		if (vr.isText() || vr == VR.OB || vr == VR.UN || vr.isFloat()) {
			double[] d = getDoubles(cache);
			int[] v = new int[d.length];
			for (int i = 0; i < v.length; i++)
				v[i] = (int) d[i];
			return v;
		}
		int[] v = new int[value.length / vr.size];
		for (int i = 0; i < v.length; i++)
			v[i] = (int) binary(i);
		return v;
	}

	/** The values as numbers; an empty FL or FD value gives an empty array, other empty values null. */
	public double[] getDoubles(boolean cache) {
		if (value == null || value.length == 0 && !vr.isFloat())
			return null;
		if (vr.isText() || vr == VR.OB || vr == VR.UN) {
			String[] s = getStrings(null, cache);
			double[] v = new double[s.length];
			for (int i = 0; i < v.length; i++)
				v[i] = Double.parseDouble(s[i]);
			return v;
		}
		double[] v = new double[value.length / vr.size];
		for (int i = 0; i < v.length; i++)
			v[i] = vr.isFloat() ? floating(i) : binary(i);
		return v;
	}

	/** DA, TM and DT values as dates (local time unless a DT names its offset). */
	public Date[] getDates(boolean cache) {
		String[] s = getStrings(null, cache);
		if (s == null)
			return null;
		Date[] d = new Date[s.length];
		for (int i = 0; i < d.length; i++)
			d[i] = parseDate(vr, s[i]);
		return d;
	}

	/** Binary value i as an integer: unsigned for US, UL and OW, a tag for AT. */
	private long binary(int i) {
		int off = i * vr.size;
		switch (vr) {
		case SS:
			return (short) raw(off, 2);
		case SL:
			return (int) raw(off, 4);
		case AT:
			return raw(off, 2) << 16 | raw(off + 2, 2);
		default:
			return raw(off, vr.size);
		}
	}

	private double floating(int i) {
		return vr.size == 4 ? Float.intBitsToFloat((int) raw(i * 4, 4))
				: Double.longBitsToDouble(raw(i * 8, 8));
	}

	private long raw(int off, int n) {
		long v = 0;
		for (int k = 0; k < n; k++)
			v = v << 8 | value[off + (bigEndian ? k : n - 1 - k)] & 0xFF;
		return v;
	}

	// Encoding of values (little endian), used by BasicDicomObject's put methods.

	static byte[] fromStrings(VR vr, String[] vals, SpecificCharacterSet cs) {
		if (vr.isText() || vr == VR.OB || vr == VR.UN)
			return cs.encode(String.join("\\", vals));
		if (vr.isFloat()) {
			double[] d = new double[vals.length];
			for (int i = 0; i < d.length; i++)
				d[i] = Double.parseDouble(vals[i].trim());
			return fromDoubles(vr, d);
		}
		int[] v = new int[vals.length];
		for (int i = 0; i < v.length; i++)
			v[i] = (int) Long.parseLong(vals[i].trim(), vr == VR.AT ? 16 : 10);
		return fromInts(vr, v);
	}

	static byte[] fromInts(VR vr, int[] vals) {
		if (vr.isText() || vr.isFloat()) {
			double[] d = new double[vals.length];
			for (int i = 0; i < d.length; i++)
				d[i] = vals[i];
			return fromDoubles(vr, d);
		}
		byte[] b = new byte[vals.length * vr.size];
		for (int i = 0; i < vals.length; i++) {
			if (vr == VR.AT) {
				put(b, i * 4, vals[i] >>> 16, 2);
				put(b, i * 4 + 2, vals[i], 2);
			} else
				put(b, i * vr.size, vals[i], vr.size);
		}
		return b;
	}

	static byte[] fromDoubles(VR vr, double[] vals) {
		if (vr.isText()) {
			String[] s = new String[vals.length];
			for (int i = 0; i < s.length; i++)
				s[i] = decimalString(vals[i]);
			return String.join("\\", s).getBytes(StandardCharsets.US_ASCII);
		}
		if (!vr.isFloat()) {
			int[] v = new int[vals.length];
			for (int i = 0; i < v.length; i++)
				v[i] = (int) vals[i];
			return fromInts(vr, v);
		}
		byte[] b = new byte[vals.length * vr.size];
		for (int i = 0; i < vals.length; i++)
			put(b, i * vr.size, vr.size == 4 ? Float.floatToIntBits((float) vals[i])
					: Double.doubleToLongBits(vals[i]), vr.size);
		return b;
	}

	static byte[] fromDates(VR vr, Date[] vals) {
		String pattern = vr == VR.DA ? "yyyyMMdd" : vr == VR.TM ? "HHmmss.SSS" : "yyyyMMddHHmmss.SSS";
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		String[] s = new String[vals.length];
		for (int i = 0; i < s.length; i++)
			s[i] = f.format(vals[i]);
		return String.join("\\", s).getBytes(StandardCharsets.US_ASCII);
	}

	private static void put(byte[] b, int off, long v, int n) {
		for (int k = 0; k < n; k++)
			b[off + k] = (byte) (v >> 8 * k);
	}

	/** A DS value: at most 16 characters (PS3.5 6.2). */
	private static String decimalString(double d) {
		String s = Double.toString(d);
		if (s.endsWith(".0"))
			s = s.substring(0, s.length() - 2);
		for (int p = 15; s.length() > 16; p--)
			s = new BigDecimal(d).round(new MathContext(p)).stripTrailingZeros().toString();
		return s;
	}

	/**
	 * Parses DA (yyyyMMdd, also the old yyyy.MM.dd), TM (HHmmss.frac, also HH:mm:ss) and DT
	 * (yyyyMMddHHmmss.frac&ZZXX); trailing components may be left out. Null if the text is none of
	 * these.
	 */
	static Date parseDate(VR vr, String s) {
		TimeZone tz = TimeZone.getDefault();
		String frac = "";
		if (vr == VR.DA)
			s = s.replace(".", "");
		else {
			int off = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
			if (vr == VR.DT && off > 0) {
				tz = TimeZone.getTimeZone("GMT" + s.substring(off, off + 3) + ":" + s.substring(off + 3));
				s = s.substring(0, off);
			}
			int dot = s.indexOf('.');
			if (dot >= 0) {
				frac = s.substring(dot + 1);
				s = s.substring(0, dot);
			}
			s = (vr == VR.TM ? "19700101" : "") + s.replace(":", "");
		}
		if (!s.matches("\\d{4}(\\d\\d){0,5}") || !frac.matches("\\d*"))
			return null;
		Calendar c = Calendar.getInstance(tz);
		c.clear();
		int[] f = { 0, 1, 1, 0, 0, 0 };
		f[0] = Integer.parseInt(s.substring(0, 4));
		for (int i = 1; 4 + 2 * i <= s.length(); i++)
			f[i] = Integer.parseInt(s.substring(2 + 2 * i, 4 + 2 * i));
		c.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
		c.set(Calendar.MILLISECOND, Integer.parseInt((frac + "000").substring(0, 3)));
		return c.getTime();
	}
}
