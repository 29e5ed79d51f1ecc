// Stand-in for the dcm4che2 interface org.dcm4che2.data.DicomObject, written for this project: a
// DICOM data set or sequence item (see BasicDicomObject).
package org.dcm4che2.data;

import java.util.Date;
import java.util.Iterator;

public interface DicomObject {

	int size();

	boolean isEmpty();

	DicomObject getParent();

	void setParent(DicomObject parent);

	/** From (0008,0005) of this object, else of the enclosing one. */
	SpecificCharacterSet getSpecificCharacterSet();

	Iterator<DicomElement> iterator();

	/** The elements without the file meta information (group 0002). */
	Iterator<DicomElement> datasetIterator();

	VR vrOf(int tag);

	/** The keyword of a tag, null if Tag does not name it. */
	String nameOf(int tag);

	int resolveTag(int tag, String privateCreator);

	/**
	 * The tag of private element (gggg,xxee) in the block of privateCreator (PS3.5 7.8.1): the
	 * block byte xx is taken from the creator element (gggg,00xx) holding that name. With reserve
	 * the first free block is claimed for the creator if it has none; else -1 if it has none.
	 */
	int resolveTag(int tag, String privateCreator, boolean reserve);

	String getPrivateCreator(int tag);

	boolean contains(int tag);

	boolean containsValue(int tag);

	/** Number of values (of items for a sequence); 0 if absent or empty. */
	int vm(int tag);

	void add(DicomElement e);

	DicomElement remove(int tag);

	DicomElement get(int tag);

	/**
	 * An element by its path: pairs of sequence tag and item index, then the tag, e.g.
	 * {ReferencedSeriesSequence, 0, SeriesInstanceUID}.
	 */
	DicomElement get(int[] tagPath);

	/** As {@link #get(int[])}; an element read with unknown VR (UN) is given vr. */
	DicomElement get(int[] tagPath, VR vr);

	byte[] getBytes(int tag);

	/** The first item of a sequence, or null. */
	DicomObject getNestedDicomObject(int tag);

	/** The item at the end of a path of sequence tags and item indexes. */
	DicomObject getNestedDicomObject(int[] itemPath);

	int getInt(int tag);

	int getInt(int tag, int defVal);

	int[] getInts(int tag);

	short[] getShorts(int tag);

	float getFloat(int tag, float defVal);

	float[] getFloats(int tag);

	double getDouble(int tag);

	double getDouble(int tag, double defVal);

	double[] getDoubles(int tag);

	/** The first value; null if there is none. */
	String getString(int tag);

	String getString(int tag, String defVal);

	String getString(int[] tagPath);

	String[] getStrings(int tag);

	Date getDate(int tag);

	/** Date and time of a DA and a TM attribute together; null without the date. */
	Date getDate(int daTag, int tmTag);

	Date[] getDates(int tag);

	DicomElement putNull(int tag, VR vr);

	DicomElement putBytes(int tag, VR vr, byte[] val);

	DicomElement putBytes(int tag, VR vr, byte[] val, boolean bigEndian);

	DicomElement putInt(int tag, VR vr, int val);

	DicomElement putInts(int tag, VR vr, int[] val);

	DicomElement putShorts(int tag, VR vr, short[] val);

	DicomElement putFloats(int tag, VR vr, float[] val);

	DicomElement putDouble(int tag, VR vr, double val);

	DicomElement putDoubles(int tag, VR vr, double[] val);

	/** A value with backslashes is stored as that many values. */
	DicomElement putString(int tag, VR vr, String val);

	DicomElement putStrings(int tag, VR vr, String[] val);

	DicomElement putDate(int tag, VR vr, Date val);

	DicomElement putDates(int tag, VR vr, Date[] val);

	DicomElement putSequence(int tag);

	DicomElement putSequence(int tag, int capacity);

	DicomElement putFragments(int tag, VR vr, boolean bigEndian, int capacity);

	/** Puts the elements of this object into dest (items of sequences are copied, not shared). */
	void copyTo(DicomObject dest);

	/** A new object with the elements of this one but those of the given tags. */
	DicomObject exclude(int[] tags);

	/**
	 * One line per element, "(gggg,eeee) VR [value] Name", items below their sequence with one
	 * more '>'; returns the number of lines written.
	 */
	int toStringBuffer(StringBuffer sb, DicomObjectToStringParam param);
}
