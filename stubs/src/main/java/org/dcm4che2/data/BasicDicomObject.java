// Stand-in for the dcm4che2 class org.dcm4che2.data.BasicDicomObject, written for this project: a
// data set (or item) as one map of elements sorted by tag.
package org.dcm4che2.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

public class BasicDicomObject implements DicomObject {

	/** Tags sorted as unsigned numbers, the order of a DICOM stream. */
	private final TreeMap<Integer, DicomElement> elements = new TreeMap<Integer, DicomElement>(
			Integer::compareUnsigned);

	private DicomObject parent;

	public BasicDicomObject() {
	}

	/** The capacity is a hint only: the elements live in a sorted map. */
	public BasicDicomObject(int capacity) {
	}

	public int size() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public DicomObject getParent() {
		return parent;
	}

	public void setParent(DicomObject parent) {
		this.parent = parent;
	}

	public SpecificCharacterSet getSpecificCharacterSet() {
		DicomElement cs = get(Tag.SpecificCharacterSet);
		if (cs != null)
			return SpecificCharacterSet.valueOf(cs.getStrings(null, false));
		return parent != null ? parent.getSpecificCharacterSet() : SpecificCharacterSet.DEFAULT;
	}

	public Iterator<DicomElement> iterator() {
		return elements.values().iterator();
	}

	public Iterator<DicomElement> datasetIterator() {
		return elements.tailMap(0x00030000).values().iterator();
	}

	public VR vrOf(int tag) {
		DicomElement e = get(tag);
		return e != null ? e.vr() : VRMap.getVRMap().vrOf(tag);
	}

	public String nameOf(int tag) {
		return Tag.nameOf(tag);
	}

	public int resolveTag(int tag, String privateCreator) {
		return resolveTag(tag, privateCreator, false);
	}

	public int resolveTag(int tag, String privateCreator, boolean reserve) {
		int group = tag & 0xFFFF0000;
		for (int block = 0x10; block <= 0xFF; block++)
			if (privateCreator.equals(getString(group | block)))
				return group | block << 8 | tag & 0xFF;
		for (int block = 0x10; reserve && block <= 0xFF; block++)
			if (!contains(group | block)) {
				putString(group | block, VR.LO, privateCreator);
				return group | block << 8 | tag & 0xFF;
			}
		return -1;
	}

	public String getPrivateCreator(int tag) {
		return getString(tag & 0xFFFF0000 | tag >> 8 & 0xFF);
	}

	public boolean contains(int tag) {
		return get(tag) != null;
	}

	public boolean containsValue(int tag) {
		DicomElement e = get(tag);
		return e != null && !e.isEmpty();
	}

	public int vm(int tag) {
		DicomElement e = get(tag);
		if (e == null || e.hasItems())
			return e == null ? 0 : e.countItems();
		String[] v = e.getStrings(null, false);
		return v != null ? v.length : 0;
	}

	/** A sequence is put with copies of its items, so the object it came from keeps its own. */
	public void add(DicomElement e) {
		if (e.vr() != VR.SQ || !e.hasItems()) {
			elements.put(e.tag(), e);
			return;
		}
		DicomElement sq = putSequence(e.tag(), e.countItems());
		for (int i = 0; i < e.countItems(); i++) {
			DicomObject item = new BasicDicomObject();
			e.getDicomObject(i).copyTo(item);
			sq.addDicomObject(item);
		}
	}

	public DicomElement remove(int tag) {
		return elements.remove(tag);
	}

	public DicomElement get(int tag) {
		return elements.get(tag);
	}

	public DicomElement get(int[] tagPath) {
		DicomObject item = item(tagPath);
		return item != null ? item.get(tagPath[tagPath.length - 1]) : null;
	}

	public DicomElement get(int[] tagPath, VR vr) {
		DicomElement e = get(tagPath);
		if (e == null || e.vr() != VR.UN || vr == null || e.hasItems())
			return e;
		return new DicomElement(e.tag(), vr, e.bigEndian(), e.getBytes(), null, this);
	}

	/** The item that holds the last tag of a path, or the item an item path ends at. */
	private DicomObject item(int[] path) {
		DicomObject item = this;
		for (int i = 0; item != null && i + 1 < path.length; i += 2) {
			DicomElement sq = item.get(path[i]);
			item = sq == null || !sq.hasItems() || sq.countItems() <= path[i + 1] ? null
					: sq.getDicomObject(path[i + 1]);
		}
		return item;
	}

	public byte[] getBytes(int tag) {
		DicomElement e = get(tag);
		return e != null ? e.getBytes() : null;
	}

	public DicomObject getNestedDicomObject(int tag) {
		DicomElement e = get(tag);
		return e != null && e.hasItems() ? e.getDicomObject() : null;
	}

	public DicomObject getNestedDicomObject(int[] itemPath) {
		return item(itemPath);
	}

	public int getInt(int tag) {
		return getInt(tag, 0);
	}

	public int getInt(int tag, int defVal) {
		int[] v = getInts(tag);
		return v != null && v.length > 0 ? v[0] : defVal;
	}

	public int[] getInts(int tag) {
		DicomElement e = get(tag);
		return e != null ? e.getInts(false) : null;
	}

	public short[] getShorts(int tag) {
		int[] v = getInts(tag);
		short[] s = v != null ? new short[v.length] : null;
		for (int i = 0; s != null && i < s.length; i++)
			s[i] = (short) v[i];
		return s;
	}

	public float getFloat(int tag, float defVal) {
		return (float) getDouble(tag, defVal);
	}

	public float[] getFloats(int tag) {
		double[] v = getDoubles(tag);
		float[] f = v != null ? new float[v.length] : null;
		for (int i = 0; f != null && i < f.length; i++)
			f[i] = (float) v[i];
		return f;
	}

	public double getDouble(int tag) {
		return getDouble(tag, 0);
	}

	public double getDouble(int tag, double defVal) {
		double[] v = getDoubles(tag);
		return v != null && v.length > 0 ? v[0] : defVal;
	}

	public double[] getDoubles(int tag) {
		DicomElement e = get(tag);
		return e != null ? e.getDoubles(false) : null;
	}

	public String getString(int tag) {
		return getString(tag, null);
	}

	public String getString(int tag, String defVal) {
		String[] v = getStrings(tag);
		return v != null ? v[0] : defVal;
	}

	public String getString(int[] tagPath) {
		DicomObject item = item(tagPath);
		return item != null ? item.getString(tagPath[tagPath.length - 1]) : null;
	}

	public String[] getStrings(int tag) {
		DicomElement e = get(tag);
		return e != null ? e.getStrings(getSpecificCharacterSet(), false) : null;
	}

	public Date getDate(int tag) {
		Date[] d = getDates(tag);
		return d != null ? d[0] : null;
	}

	public Date getDate(int daTag, int tmTag) {
		String da = getString(daTag);
		return da != null ? DicomElement.parseDate(VR.DT, da + getString(tmTag, "")) : null;
	}

	public Date[] getDates(int tag) {
		DicomElement e = get(tag);
		return e != null ? e.getDates(false) : null;
	}

	/** A value of the given VR; null as VR takes the VR of the tag. */
	private DicomElement put(int tag, VR vr, byte[] val) {
		return put(tag, vr, val, false);
	}

	private DicomElement put(int tag, VR vr, byte[] val, boolean bigEndian) {
		DicomElement e = new DicomElement(tag, vr != null ? vr : vrOf(tag), bigEndian,
				val != null ? val : new byte[0], null, this);
		add(e);
		return e;
	}

	public DicomElement putNull(int tag, VR vr) {
		return (vr != null ? vr : vrOf(tag)) == VR.SQ ? putSequence(tag) : put(tag, vr, null);
	}

	public DicomElement putBytes(int tag, VR vr, byte[] val) {
		return put(tag, vr, val);
	}

	public DicomElement putBytes(int tag, VR vr, byte[] val, boolean bigEndian) {
		return put(tag, vr, val, bigEndian);
	}

	public DicomElement putInt(int tag, VR vr, int val) {
		return putInts(tag, vr, new int[] { val });
	}

	public DicomElement putInts(int tag, VR vr, int[] val) {
		vr = vr != null ? vr : vrOf(tag);
		return put(tag, vr, val != null ? DicomElement.fromInts(vr, val) : null);
	}

	public DicomElement putShorts(int tag, VR vr, short[] val) {
		int[] v = val != null ? new int[val.length] : null;
		for (int i = 0; v != null && i < v.length; i++)
			v[i] = val[i];
		return putInts(tag, vr, v);
	}

	public DicomElement putFloats(int tag, VR vr, float[] val) {
		double[] d = val != null ? new double[val.length] : null;
		for (int i = 0; d != null && i < d.length; i++)
			d[i] = val[i];
		return putDoubles(tag, vr, d);
	}

	public DicomElement putDouble(int tag, VR vr, double val) {
		return putDoubles(tag, vr, new double[] { val });
	}

	public DicomElement putDoubles(int tag, VR vr, double[] val) {
		vr = vr != null ? vr : vrOf(tag);
		return put(tag, vr, val != null ? DicomElement.fromDoubles(vr, val) : null);
	}

	public DicomElement putString(int tag, VR vr, String val) {
		return putStrings(tag, vr, val != null ? new String[] { val } : null);
	}

	public DicomElement putStrings(int tag, VR vr, String[] val) {
		vr = vr != null ? vr : vrOf(tag);
		return put(tag, vr, val != null
				? DicomElement.fromStrings(vr, val, getSpecificCharacterSet()) : null);
	}

	public DicomElement putDate(int tag, VR vr, Date val) {
		return putDates(tag, vr, val != null ? new Date[] { val } : null);
	}

	public DicomElement putDates(int tag, VR vr, Date[] val) {
		vr = vr != null ? vr : vrOf(tag);
		return put(tag, vr, val != null ? DicomElement.fromDates(vr, val) : null);
	}

	public DicomElement putSequence(int tag) {
		return putSequence(tag, 10);
	}

	public DicomElement putSequence(int tag, int capacity) {
		DicomElement e = new DicomElement(tag, VR.SQ, false, null,
				new ArrayList<Object>(capacity), this);
		elements.put(tag, e);
		return e;
	}

	public DicomElement putFragments(int tag, VR vr, boolean bigEndian, int capacity) {
		DicomElement e = new DicomElement(tag, vr, bigEndian, null,
				new ArrayList<Object>(capacity), this);
		add(e);
		return e;
	}

	public void copyTo(DicomObject dest) {
		for (DicomElement e : elements.values())
			dest.add(e);
	}

	public DicomObject exclude(int[] tags) {
		DicomObject dest = new BasicDicomObject();
		copyTo(dest);
		for (int tag : tags)
			dest.remove(tag);
		return dest;
	}

	public int toStringBuffer(StringBuffer sb, DicomObjectToStringParam param) {
		DicomObjectToStringParam p = param != null ? param : DicomObjectToStringParam.DEFAULT;
		int lines = 0;
		for (Iterator<DicomElement> it = iterator(); it.hasNext() && lines < p.numLines;) {
			DicomElement e = it.next();
			StringBuilder line = new StringBuilder(p.indent).append(String.format("(%04X,%04X) %s ",
					e.tag() >>> 16, e.tag() & 0xFFFF, e.vr()));
			String val;
			if (e.hasItems())
				val = "#" + e.countItems() + (e.vr() == VR.SQ ? " items" : " fragments");
			else if (e.vr() == VR.OB || e.vr() == VR.OW || e.vr() == VR.UN)
				val = "#" + e.getBytes().length + " bytes";
			else {
				String[] s = e.getStrings(getSpecificCharacterSet(), false);
				val = s != null ? String.join("\\", s) : "";
				if (val.length() > p.valueLength)
					val = val.substring(0, p.valueLength) + "...";
			}
			line.append('[').append(val).append(']');
			if (p.name && nameOf(e.tag()) != null)
				line.append(' ').append(nameOf(e.tag()));
			sb.append(line.length() > p.lineLength ? line.substring(0, p.lineLength) : line)
					.append(p.lineSeparator);
			lines++;
			for (int i = 0; e.vr() == VR.SQ && i < e.countItems() && i < p.numItems
					&& lines < p.numLines; i++) {
				sb.append(p.indent).append(">ITEM #").append(i + 1).append(p.lineSeparator);
				lines++;
				lines += e.getDicomObject(i).toStringBuffer(sb, new DicomObjectToStringParam(p.name,
						p.valueLength, p.numItems, p.lineLength, p.numLines - lines, p.indent + ">",
						p.lineSeparator));
			}
		}
		return lines;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		toStringBuffer(sb, null);
		return sb.toString();
	}
}
