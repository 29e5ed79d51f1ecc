/*
 * Implements dcm4che2's DicomObject by forwarding each call, with the same arguments, to one held
 * DicomObject, so this object can be passed anywhere a DicomObject is expected while all elements,
 * flags and tree links stay in the held instance. Every method reaches its target through dcm()
 * rather than the field, which makes that accessor the single point where a subclass can redirect
 * or intercept all calls at once. No method adds defaults, checks or conversions of its own.
 * Return values, exceptions and side effects are those of whatever dcm() returns, and anyone else
 * holding that instance sees the same data.
 */
package com.dalvelia.dicom.internal;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Iterator;

import org.dcm4che2.data.DateRange;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.DicomObjectToStringParam;
import org.dcm4che2.data.SpecificCharacterSet;
import org.dcm4che2.data.VR;

/**
 * Wraps a DicomObject
 * 
 */
public class DicomObjectWrapper implements DicomObject {

	/**
	 * The only state the wrapper holds. It is protected and not final, so a subclass may replace
	 * it after construction. Later calls then act on the new object, but elements already written
	 * stay in the old one.
	 */
	protected DicomObject d;

	/**
	 * Stores the given object as is, with no null check. If null is passed and dcm() is not
	 * overridden, the first forwarded call throws NullPointerException rather than the
	 * constructor.
	 */
	public DicomObjectWrapper(DicomObject d) {
		this.d = d;
	}

	/**
	 * Every forwarding method calls this on each call, so an override here (for example one that
	 * resolves the target lazily or swaps it per call) changes the behaviour of the whole class
	 * without touching the individual methods.
	 */
	protected DicomObject dcm() {
		return d;
	}
	
	/**
	 * Counts the wrapped object's elements. The wrapper adds none, so size() and isEmpty() always
	 * agree with the wrapped object.
	 */
	public int size() {
		return dcm().size();
	}

	public boolean isEmpty() {
		return dcm().isEmpty();
	}

	/**
	 * Removes the elements from the wrapped object itself, not from a view. Other holders of that
	 * object see it emptied too.
	 */
	public void clear() {
		dcm().clear();
	}

	/**
	 * The tree links come straight from the wrapped object. Its root and parent know nothing of
	 * this wrapper, so comparing the result with this wrapper by identity will not match the
	 * wrapper.
	 */
	public DicomObject getRoot() {
		return dcm().getRoot();
	}

	public boolean isRoot() {
		return dcm().isRoot();
	}

	public DicomObject getParent() {
		return dcm().getParent();
	}

	/**
	 * Sets the parent on the wrapped object. If a wrapper is passed here, the wrapped object's
	 * getParent() will later return that wrapper.
	 */
	public void setParent(DicomObject parent) {
		dcm().setParent(parent);
	}

	public SpecificCharacterSet getSpecificCharacterSet() {
		return dcm().getSpecificCharacterSet();
	}

	/**
	 * The iterator is the wrapped object's own. Any removal or change made through it acts on the
	 * wrapped object's elements.
	 */
	public Iterator<DicomElement> iterator() {
		return dcm().iterator();
	}

	/**
	 * The bounds are passed through untouched. Their inclusivity and the handling of an inverted
	 * range are decided by the wrapped object.
	 */
	public Iterator<DicomElement> iterator(int fromTag, int toTag) {
		return dcm().iterator(fromTag, toTag);
	}

	public Iterator<DicomElement> commandIterator() {
		return dcm().commandIterator();
	}

	public Iterator<DicomElement> fileMetaInfoIterator() {
		return dcm().fileMetaInfoIterator();
	}

	public Iterator<DicomElement> datasetIterator() {
		return dcm().datasetIterator();
	}

	/**
	 * Item position and offset are stored on the wrapped object. Setting them here and reading
	 * them back through the wrapped object directly gives the same values.
	 */
	public int getItemPosition() {
		return dcm().getItemPosition();
	}

	public void setItemPosition(int pos) {
		dcm().setItemPosition(pos);
	}

	public long getItemOffset() {
		return dcm().getItemOffset();
	}

	public void setItemOffset(long offset) {
		dcm().setItemOffset(offset);
	}

	public VR vrOf(int tag) {
		return dcm().vrOf(tag);
	}

	public String nameOf(int tag) {
		return dcm().nameOf(tag);
	}

	/**
	 * Both resolveTag overloads pass the private creator through unchanged. Any reserve behaviour,
	 * such as allocating a private block, changes the wrapped object.
	 */
	public int resolveTag(int tag, String privateCreator) {
		return dcm().resolveTag(tag, privateCreator);
	}

	public int resolveTag(int tag, String privateCreator, boolean reserve) {
		return dcm().resolveTag(tag, privateCreator, reserve);
	}

	public String getPrivateCreator(int tag) {
		return dcm().getPrivateCreator(tag);
	}

	public int vm(int tag) {
		return dcm().vm(tag);
	}

	public boolean contains(int tag) {
		return dcm().contains(tag);
	}

	public boolean containsValue(int tag) {
		return dcm().containsValue(tag);
	}

	public boolean containsAll(DicomObject keys) {
		return dcm().containsAll(keys);
	}

	/**
	 * The visitor is handed to the wrapped object, so it sees the wrapped object's elements rather
	 * than this wrapper. The boolean result is returned unchanged.
	 */
	public boolean accept(Visitor visitor) {
		return dcm().accept(visitor);
	}

	/**
	 * Adds the element to the wrapped object. Because the wrapper keeps no copy, the element is
	 * immediately visible through both references.
	 */
	public void add(DicomElement attr) {
		dcm().add(attr);
	}

	public DicomElement remove(int tag) {
		return dcm().remove(tag);
	}

	/**
	 * The tag-path overloads, here and in the getters and putters below, pass the int[] by
	 * reference. A caller that reuses the array after the call shares it with the wrapped object
	 * for the duration of the call.
	 */
	public DicomElement remove(int[] tagPath) {
		return dcm().remove(tagPath);
	}

	public DicomElement get(int tag) {
		return dcm().get(tag);
	}

	public DicomElement get(int tag, VR vr) {
		return dcm().get(tag, vr);
	}

	public DicomElement get(int[] tagPath) {
		return dcm().get(tagPath);
	}

	public DicomElement get(int[] tagPath, VR vr) {
		return dcm().get(tagPath, vr);
	}

	public byte[] getBytes(int tag, boolean bigEndian) {
		return dcm().getBytes(tag, bigEndian);
	}

	public byte[] getBytes(int tag) {
		return dcm().getBytes(tag);
	}

	public byte[] getBytes(int[] tagPath, boolean bigEndian) {
		return dcm().getBytes(tagPath, bigEndian);
	}

	public byte[] getBytes(int[] tagPath) {
		return dcm().getBytes(tagPath);
	}

	public DicomObject getNestedDicomObject(int tag) {
		return dcm().getNestedDicomObject(tag);
	}

	public DicomObject getNestedDicomObject(int[] itemPath) {
		return dcm().getNestedDicomObject(itemPath);
	}

	/**
	 * For the getInt family and the other typed getters, the value is whatever the wrapped object
	 * returns for an absent or empty element. The defVal overloads forward the default rather than
	 * substituting it here, so getInt(tag, 5) returns 5 only if the wrapped object chooses the
	 * default.
	 */
	public int getInt(int tag) {
		return dcm().getInt(tag);
	}

	public int getInt(int tag, VR vr) {
		return dcm().getInt(tag, vr);
	}

	public int getInt(int tag, int defVal) {
		return dcm().getInt(tag, defVal);
	}

	public int getInt(int tag, VR vr, int defVal) {
		return dcm().getInt(tag, vr, defVal);
	}

	public int getInt(int[] tagPath) {
		return dcm().getInt(tagPath);
	}

	public int getInt(int[] tagPath, VR vr) {
		return dcm().getInt(tagPath, vr);
	}

	public int getInt(int[] tagPath, int defVal) {
		return dcm().getInt(tagPath, defVal);
	}

	public int getInt(int[] tagPath, VR vr, int defVal) {
		return dcm().getInt(tagPath, vr, defVal);
	}

	public int[] getInts(int tag) {
		return dcm().getInts(tag);
	}

	public int[] getInts(int tag, VR vr) {
		return dcm().getInts(tag, vr);
	}

	public int[] getInts(int tag, int[] defVal) {
		return dcm().getInts(tag, defVal);
	}

	public int[] getInts(int tag, VR vr, int[] defVal) {
		return dcm().getInts(tag, vr, defVal);
	}

	public int[] getInts(int[] tagPath) {
		return dcm().getInts(tagPath);
	}

	public int[] getInts(int[] tagPath, VR vr) {
		return dcm().getInts(tagPath, vr);
	}

	public int[] getInts(int[] tagPath, int[] defVal) {
		return dcm().getInts(tagPath, defVal);
	}

	public int[] getInts(int[] tagPath, VR vr, int[] defVal) {
		return dcm().getInts(tagPath, vr, defVal);
	}


	/**
	 * Same pattern as getInts: the tag or tag path, the optional VR and the optional default are
	 * each forwarded. Eight overloads cover tag or path, with or without VR, and with or without
	 * default.
	 */
	public short[] getShorts(int tag) {
		return dcm().getShorts(tag);
	}

	public short[] getShorts(int tag, VR vr) {
		return dcm().getShorts(tag, vr);
	}

	public short[] getShorts(int tag, short[] defVal) {
		return dcm().getShorts(tag, defVal);
	}

	public short[] getShorts(int tag, VR vr, short[] defVal) {
		return dcm().getShorts(tag, vr, defVal);
	}

	public short[] getShorts(int[] tagPath) {
		return dcm().getShorts(tagPath);
	}

	public short[] getShorts(int[] tagPath, VR vr) {
		return dcm().getShorts(tagPath, vr);
	}

	public short[] getShorts(int[] tagPath, short[] defVal) {
		return dcm().getShorts(tagPath, defVal);
	}

	public short[] getShorts(int[] tagPath, VR vr, short[] defVal) {
		return dcm().getShorts(tagPath, vr, defVal);
	}

	/**
	 * The final modifiers on the float overloads only stop the parameters from being reassigned
	 * inside the method. They do not change what is forwarded.
	 */
	public float getFloat(final int tag) {
		return dcm().getFloat(tag);
	}

	public float getFloat(final int tag, final VR vr) {
		return dcm().getFloat(tag, vr);
	}

	public float getFloat(final int tag, final float defVal) {
		return dcm().getFloat(tag, defVal);
	}

	public float getFloat(final int tag, final VR vr, final float defVal) {
		return dcm().getFloat(tag, vr, defVal);
	}

	public float getFloat(final int[] tagPath) {
		return dcm().getFloat(tagPath);
	}

	public float getFloat(final int[] tagPath, final VR vr) {
		return dcm().getFloat(tagPath, vr);
	}

	public float getFloat(final int[] tagPath, final float defVal) {
		return dcm().getFloat(tagPath, defVal);
	}

	public float getFloat(final int[] tagPath, final VR vr, final float defVal) {
		return dcm().getFloat(tagPath, vr, defVal);
	}

	public float[] getFloats(final int tag) {
		return dcm().getFloats(tag);
	}

	public float[] getFloats(final int tag, final VR vr) {
		return dcm().getFloats(tag, vr);
	}

	public float[] getFloats(final int tag, final float[] defVal) {
		return dcm().getFloats(tag, defVal);
	}

	public float[] getFloats(final int tag, final VR vr, final float[] defVal) {
		return dcm().getFloats(tag, vr, defVal);
	}

	public float[] getFloats(final int[] tagPath) {
		return dcm().getFloats(tagPath);
	}

	public float[] getFloats(final int[] tagPath, final VR vr) {
		return dcm().getFloats(tagPath, vr);
	}

	public float[] getFloats(final int[] tagPath, final float[] defVal) {
		return dcm().getFloats(tagPath, defVal);
	}

	public float[] getFloats(final int[] tagPath, final VR vr,
			final float[] defVal) {
		return dcm().getFloats(tagPath, vr, defVal);
	}

	public double getDouble(int tag) {
		return dcm().getDouble(tag);
	}

	public double getDouble(int tag, VR vr) {
		return dcm().getDouble(tag, vr);
	}

	public double getDouble(int tag, double defVal) {
		return dcm().getDouble(tag, defVal);
	}

	public double getDouble(int tag, VR vr, double defVal) {
		return dcm().getDouble(tag, vr, defVal);
	}

	public double getDouble(int[] tagPath) {
		return dcm().getDouble(tagPath);
	}

	public double getDouble(int[] tagPath, VR vr) {
		return dcm().getDouble(tagPath, vr);
	}

	public double getDouble(int[] tagPath, double defVal) {
		return dcm().getDouble(tagPath, defVal);
	}
	/**
	 * Like the other getDouble overloads, this has no local fallback. A missing element with no
	 * default yields whatever the wrapped object returns.
	 */
	public double getDouble(int[] tagPath, VR vr, double defVal) {
		return dcm().getDouble(tagPath, vr, defVal);
	}

	public double[] getDoubles(int tag) {
		return dcm().getDoubles(tag);
	}

	public double[] getDoubles(int tag, VR vr) {
		return dcm().getDoubles(tag, vr);
	}

	public double[] getDoubles(int tag, double[] defVal) {
		return dcm().getDoubles(tag, defVal);
	}

	public double[] getDoubles(int tag, VR vr, double[] defVal) {
		return dcm().getDoubles(tag, vr, defVal);
	}

	public double[] getDoubles(int[] tagPath) {
		return dcm().getDoubles(tagPath);
	}

	public double[] getDoubles(int[] tagPath, VR vr) {
		return dcm().getDoubles(tagPath, vr);
	}

	public double[] getDoubles(int[] tagPath, double[] defVal) {
		return dcm().getDoubles(tagPath, defVal);
	}

	public double[] getDoubles(int[] tagPath, VR vr, double[] defVal) {
		return dcm().getDoubles(tagPath, vr, defVal);
	}

	public String getString(int tag) {
		return dcm().getString(tag);
	}

	public String getString(int tag, VR vr) {
		return dcm().getString(tag, vr);
	}

	public String getString(int tag, String defVal) {
		return dcm().getString(tag, defVal);
	}

	public String getString(int tag, VR vr, String defVal) {
		return dcm().getString(tag, vr, defVal);
	}

	public String getString(int[] tagPath) {
		return dcm().getString(tagPath);
	}

	public String getString(int[] tagPath, VR vr) {
		return dcm().getString(tagPath, vr);
	}

	public String getString(int[] tagPath, String defVal) {
		return dcm().getString(tagPath, defVal);
	}

	public String getString(int[] tagPath, VR vr, String defVal) {
		return dcm().getString(tagPath, vr, defVal);
	}

	public String[] getStrings(int tag) {
		return dcm().getStrings(tag);
	}

	public String[] getStrings(int tag, VR vr) {
		return dcm().getStrings(tag, vr);
	}

	public String[] getStrings(int tag, String[] defVal) {
		return dcm().getStrings(tag, defVal);
	}

	public String[] getStrings(int tag, VR vr, String[] defVal) {
		return dcm().getStrings(tag, vr, defVal);
	}

	public String[] getStrings(int[] tagPath) {
		return dcm().getStrings(tagPath);
	}

	public String[] getStrings(int[] tagPath, VR vr) {
		return dcm().getStrings(tagPath, vr);
	}

	public String[] getStrings(int[] tagPath, String[] defVal) {
		return dcm().getStrings(tagPath, defVal);
	}

	public String[] getStrings(int[] tagPath, VR vr, String[] defVal) {
		return dcm().getStrings(tagPath, vr, defVal);
	}

	public Date getDate(int tag) {
		return dcm().getDate(tag);
	}

	public Date getDate(int tag, VR vr) {
		return dcm().getDate(tag, vr);
	}

	public Date getDate(int tag, Date defVal) {
		return dcm().getDate(tag, defVal);
	}

	public Date getDate(int tag, VR vr, Date defVal) {
		return dcm().getDate(tag, vr, defVal);
	}

	/**
	 * The two-tag overloads forward both tags in the same order. Swapping daTag and tmTag here
	 * would change which tag the wrapped object reads as each part.
	 */
	public Date getDate(int daTag, int tmTag) {
		return dcm().getDate(daTag, tmTag);
	}

	public Date getDate(int daTag, int tmTag, Date defVal) {
		return dcm().getDate(daTag, tmTag, defVal);
	}

	public Date getDate(int[] tagPath) {
		return dcm().getDate(tagPath);
	}

	public Date getDate(int[] tagPath, VR vr) {
		return dcm().getDate(tagPath, vr);
	}

	public Date getDate(int[] tagPath, Date defVal) {
		return dcm().getDate(tagPath, defVal);
	}

	public Date getDate(int[] tagPath, VR vr, Date defVal) {
		return dcm().getDate(tagPath, vr, defVal);
	}

	/**
	 * The item path selects a nested item in the wrapped object, and the two tags are then read
	 * from that item. All of that resolution is done by the wrapped object.
	 */
	public Date getDate(int[] itemPath, int daTag, int tmTag) {
		return dcm().getDate(itemPath, daTag, tmTag);
	}

	public Date getDate(int[] itemPath, int daTag, int tmTag, Date defVal) {
		return dcm().getDate(itemPath, daTag, tmTag, defVal);
	}

	public Date[] getDates(int tag) {
		return dcm().getDates(tag);
	}

	public Date[] getDates(int tag, VR vr) {
		return dcm().getDates(tag, vr);
	}

	public Date[] getDates(int tag, Date[] defVal) {
		return dcm().getDates(tag, defVal);
	}

	public Date[] getDates(int tag, VR vr, Date[] defVal) {
		return dcm().getDates(tag, vr, defVal);
	}

	public Date[] getDates(int daTag, int tmTag) {
		return dcm().getDates(daTag, tmTag);
	}

	public Date[] getDates(int daTag, int tmTag, Date[] defVal) {
		return dcm().getDates(daTag, tmTag, defVal);
	}

	public Date[] getDates(int[] tagPath) {
		return dcm().getDates(tagPath);
	}

	public Date[] getDates(int[] tagPath, VR vr) {
		return dcm().getDates(tagPath, vr);
	}

	public Date[] getDates(int[] tagPath, Date[] defVal) {
		return dcm().getDates(tagPath, defVal);
	}

	public Date[] getDates(int[] tagPath, VR vr, Date[] defVal) {
		return dcm().getDates(tagPath, vr, defVal);
	}

	public Date[] getDates(int[] itemPath, int daTag, int tmTag) {
		return dcm().getDates(itemPath, daTag, tmTag);
	}

	public Date[] getDates(int[] itemPath, int daTag, int tmTag, Date[] defVal) {
		return dcm().getDates(itemPath, daTag, tmTag, defVal);
	}

	/**
	 * Date range reads mirror the getDate overloads one for one: single tag, two tags, tag path,
	 * and item path with two tags, each with optional VR or default.
	 */
	public DateRange getDateRange(int tag) {
		return dcm().getDateRange(tag);
	}

	public DateRange getDateRange(int tag, VR vr) {
		return dcm().getDateRange(tag, vr);
	}

	public DateRange getDateRange(int tag, DateRange defVal) {
		return dcm().getDateRange(tag, defVal);
	}

	public DateRange getDateRange(int tag, VR vr, DateRange defVal) {
		return dcm().getDateRange(tag, vr, defVal);
	}

	public DateRange getDateRange(int daTag, int tmTag) {
		return dcm().getDateRange(daTag, tmTag);
	}

	public DateRange getDateRange(int daTag, int tmTag, DateRange defVal) {
		return dcm().getDateRange(daTag, tmTag, defVal);
	}

	public DateRange getDateRange(int[] tagPath) {
		return dcm().getDateRange(tagPath);
	}

	public DateRange getDateRange(int[] tagPath, VR vr) {
		return dcm().getDateRange(tagPath, vr);
	}

	public DateRange getDateRange(int[] tagPath, DateRange defVal) {
		return dcm().getDateRange(tagPath, defVal);
	}

	public DateRange getDateRange(int[] tagPath, VR vr, DateRange defVal) {
		return dcm().getDateRange(tagPath, vr, defVal);
	}

	public DateRange getDateRange(int[] itemPath, int daTag, int tmTag) {
		return dcm().getDateRange(itemPath, daTag, tmTag);
	}

	public DateRange getDateRange(int[] itemPath, int daTag, int tmTag, DateRange defVal) {
		return dcm().getDateRange(itemPath, daTag, tmTag, defVal);
	}

	/**
	 * Every put method writes into the wrapped object and returns the element it creates. The
	 * returned element belongs to the wrapped object, so changing it changes the wrapped data.
	 */
	public DicomElement putNull(int tag, VR vr) {
		return dcm().putNull(tag, vr);
	}

	public DicomElement putBytes(int tag, VR vr, byte[] val) {
		return dcm().putBytes(tag, vr, val);
	}

	public DicomElement putBytes(int tag, VR vr, byte[] val, boolean bigEndian) {
		return dcm().putBytes(tag, vr, val, bigEndian);
	}

	/**
	 * The nested item is handed over as given. Whether it is re-parented or copied is up to the
	 * wrapped object, and a wrapper passed as the item stays a wrapper inside the sequence.
	 */
	public DicomElement putNestedDicomObject(int tag, DicomObject item) {
		return dcm().putNestedDicomObject(tag, item);
	}

	public DicomElement putInt(int tag, VR vr, int val) {
		return dcm().putInt(tag, vr, val);
	}

	public DicomElement putInts(int tag, VR vr, int[] val) {
		return dcm().putInts(tag, vr, val);
	}

	public DicomElement putShorts(int tag, VR vr, short[] val) {
		return dcm().putShorts(tag, vr, val);
	}

	public DicomElement putFloat(int tag, VR vr, float val) {
		return dcm().putFloat(tag, vr, val);
	}

	public DicomElement putFloats(int tag, VR vr, float[] val) {
		return dcm().putFloats(tag, vr, val);
	}

	public DicomElement putDouble(int tag, VR vr, double val) {
		return dcm().putDouble(tag, vr, val);
	}

	public DicomElement putDoubles(int tag, VR vr, double[] val) {
		return dcm().putDoubles(tag, vr, val);
	}

	public DicomElement putString(int tag, VR vr, String val) {
		return dcm().putString(tag, vr, val);
	}

	public DicomElement putStrings(int tag, VR vr, String[] val) {
		return dcm().putStrings(tag, vr, val);
	}

	public DicomElement putDate(int tag, VR vr, Date val) {
		return dcm().putDate(tag, vr, val);
	}

	public DicomElement putDates(int tag, VR vr, Date[] val) {
		return dcm().putDates(tag, vr, val);
	}

	public DicomElement putDateRange(int tag, VR vr, DateRange val) {
		return dcm().putDateRange(tag, vr, val);
	}

	public DicomElement putSequence(int tag) {
		return dcm().putSequence(tag);
	}

	/**
	 * The capacity is forwarded only as a sizing value. The wrapped object decides what happens
	 * when it is zero or exceeded.
	 */
	public DicomElement putSequence(int tag, int capacity) {
		return dcm().putSequence(tag, capacity);
	}

	public DicomElement putFragments(int tag, VR vr, boolean bigEndian) {
		return dcm().putFragments(tag, vr, bigEndian);
	}

	public DicomElement putFragments(int tag, VR vr, boolean bigEndian,
			int capacity) {
		return dcm().putFragments(tag, vr, bigEndian, capacity);
	}

	/**
	 * Path putters let the wrapped object walk, and possibly create, the intermediate sequence
	 * items before storing the value at the last tag.
	 */
	public DicomElement putNull(int[] tagPath, VR vr) {
		return dcm().putNull(tagPath, vr);
	}

	public DicomElement putBytes(int[] tagPath, VR vr, byte[] val) {
		return dcm().putBytes(tagPath, vr, val);
	}

	public DicomElement putBytes(int[] tagPath, VR vr, byte[] val,
			boolean bigEndian) {
		return dcm().putBytes(tagPath, vr, val, bigEndian);
	}

	public DicomElement putNestedDicomObject(int[] tagPath, DicomObject item) {
		return dcm().putNestedDicomObject(tagPath, item);
	}

	public DicomElement putInt(int[] tagPath, VR vr, int val) {
		return dcm().putInt(tagPath, vr, val);
	}

	public DicomElement putInts(int[] tagPath, VR vr, int[] val) {
		return dcm().putInts(tagPath, vr, val);
	}

	public DicomElement putShorts(int[] tagPath, VR vr, short[] val) {
		return dcm().putShorts(tagPath, vr, val);
	}

	public DicomElement putFloat(int[] tagPath, VR vr, float val) {
		return dcm().putFloat(tagPath, vr, val);
	}

	public DicomElement putFloats(final int[] tagPath, final VR vr,
			final float[] val) {
		return dcm().putFloats(tagPath, vr, val);
	}

	public DicomElement putDouble(int[] tagPath, VR vr, double val) {
		return dcm().putDouble(tagPath, vr, val);
	}

	public DicomElement putDoubles(final int[] tagPath, final VR vr,
			final double[] val) {
		return dcm().putDoubles(tagPath, vr, val);
	}

	public DicomElement putString(int[] tagPath, VR vr, String val) {
		return dcm().putString(tagPath, vr, val);
	}

	public DicomElement putStrings(int[] tagPath, VR vr, String[] val) {
		return dcm().putStrings(tagPath, vr, val);
	}

	public DicomElement putDate(int[] tagPath, VR vr, Date val) {
		return dcm().putDate(tagPath, vr, val);
	}

	public DicomElement putDates(int[] tagPath, VR vr, Date[] val) {
		return dcm().putDates(tagPath, vr, val);
	}

	public DicomElement putDateRange(int[] tagPath, VR vr, DateRange val) {
		return dcm().putDateRange(tagPath, vr, val);
	}

	public DicomElement putSequence(int[] tagPath) {
		return dcm().putSequence(tagPath);
	}

	public DicomElement putSequence(int[] tagPath, int capacity) {
		return dcm().putSequence(tagPath, capacity);
	}

	public DicomElement putFragments(int[] tagPath, VR vr, boolean bigEndian) {
		return dcm().putFragments(tagPath, vr, bigEndian);
	}

	public DicomElement putFragments(int[] tagPath, VR vr, boolean bigEndian,
			int capacity) {
		return dcm().putFragments(tagPath, vr, bigEndian, capacity);
	}

	/**
	 * Acts on the wrapped object's element storage. Through the wrapper, no separate copy exists
	 * to share.
	 */
	public void shareElements() {
		dcm().shareElements();
	}

	/**
	 * Writes the wrapped object's elements to the stream. Any IOException from the stream
	 * propagates to the caller unchanged.
	 */
	public void serializeElements(ObjectOutputStream out) throws IOException {
		dcm().serializeElements(out);
	}

	/**
	 * Copies from the wrapped object into dest. Passing this wrapper, or the wrapped object, as
	 * dest makes source and destination the same storage.
	 */
	public void copyTo(DicomObject dest) {
		dcm().copyTo(dest);
	}

	/**
	 * The match runs against the wrapped object's elements. The keys object and the person-name
	 * case flag are forwarded as given.
	 */
	public boolean matches(DicomObject keys, boolean ignoreCaseOfPN) {
		return dcm().matches(keys, ignoreCaseOfPN);
	}

	/**
	 * The cache flags live in the wrapped object. Toggling them here changes how that object
	 * behaves for every holder, not just for this wrapper.
	 */
	public boolean cacheGet() {
		return dcm().cacheGet();
	}

	public void cacheGet(boolean cacheGet) {
		dcm().cacheGet(cacheGet);
	}

	public boolean cachePut() {
		return dcm().cachePut();
	}

	public void cachePut(boolean cachePut) {
		dcm().cachePut(cachePut);
	}

	public boolean bigEndian() {
		return dcm().bigEndian();
	}

	/**
	 * Changes the byte order flag on the wrapped object. This affects later reads and writes
	 * through both references.
	 */
	public void bigEndian(boolean bigEndian) {
		dcm().bigEndian(bigEndian);
	}

	/**
	 * command(), dataset() and fileMetaInfo() return the wrapped object's results directly, not
	 * new wrappers. A subclass's overridden dcm() or other overrides therefore do not apply to the
	 * objects they return.
	 */
	public DicomObject command() {
		return dcm().command();
	}

	public DicomObject dataset() {
		return dcm().dataset();
	}

	public DicomObject fileMetaInfo() {
		return dcm().fileMetaInfo();
	}

	/**
	 * Like exclude() and excludePrivate(), each subSet overload returns the wrapped object's
	 * result unwrapped. Whether that result is a view or a copy depends on the wrapped object.
	 */
	public DicomObject subSet(DicomObject filter) {
		return dcm().subSet(filter);
	}

	public DicomObject subSet(int lowerBound, int upperBound) {
		return dcm().subSet(lowerBound, upperBound);
	}

	public DicomObject subSet(int[] tags) {
		return dcm().subSet(tags);
	}

	public DicomObject exclude(int[] tags) {
		return dcm().exclude(tags);
	}

	public DicomObject excludePrivate() {
		return dcm().excludePrivate();
	}

	/**
	 * Writes file meta information elements into the wrapped object. The one-argument and
	 * three-argument forms forward their UIDs unchanged and do not validate them.
	 */
	public void initFileMetaInformation(String transferSyntaxUID) {
		dcm().initFileMetaInformation(transferSyntaxUID);
	}

	public void initFileMetaInformation(String sopClassUID,
			String sopInstanceUID, String transferSyntaxUID) {
		dcm().initFileMetaInformation(sopClassUID, sopInstanceUID, transferSyntaxUID);
	}

	/**
	 * Appends the wrapped object's text form to the caller's buffer and returns the wrapped
	 * object's int result unchanged. The output therefore describes the wrapped elements, and
	 * nothing marks that the call came through a wrapper.
	 */
	public int toStringBuffer(StringBuffer sb, DicomObjectToStringParam param) {
		return dcm().toStringBuffer(sb, param);
	}

}
