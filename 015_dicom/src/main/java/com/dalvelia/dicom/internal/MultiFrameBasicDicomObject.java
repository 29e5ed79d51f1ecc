/*
 * Presents one frame of a multi-frame object as a DicomObject whose own frame-specific elements
 * overlay the shared base object. Lookups try the own dataset first and fall back to the base,
 * while iteration and copying merge both.
 */
package com.dalvelia.dicom.internal;

import java.util.Iterator;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.DicomObjectToStringParam;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class MultiFrameBasicDicomObject extends BasicDicomObject {

	protected DicomObject instance;
	protected int index;
	
	public MultiFrameBasicDicomObject(DicomObject instance, int index) {
		this.instance = instance;
		// Stored 1-based, so index 0 becomes frame 1, the numbering used by ReferencedFrameNumber
		// keys.
		this.index = index + 1;
		// Copies the base character set into the overlay so its own string elements use the same
		// character set.
		putString(Tag.SpecificCharacterSet, VR.CS, instance.getString(Tag.SpecificCharacterSet));
	}
	
	@Override
	public DicomElement get(int tag) {
		DicomElement f = super.get(tag);
		if (f == null)
			return instance.get(tag);
		return f;
	}
		
	@Override
	public DicomElement get(int[] tagPath) {
		DicomElement f = super.get(tagPath);
		if (f == null)
			return instance.get(tagPath);
		return f;
	}

	@Override
	public DicomElement get(int[] tagPath, VR vr) {
		DicomElement f = super.get(tagPath, vr);
		if (f == null)
			return instance.get(tagPath, vr);
		return f;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public Iterator<DicomElement> datasetIterator() {
		// Merges into a fresh object so iteration covers base and own elements together.
		BasicDicomObject merged = new BasicDicomObject();
		copyTo(merged);
		return merged.datasetIterator();
	}

	@Override
	public void copyTo(DicomObject dest) {
		// The base goes first, and the own elements are added after it.
		instance.copyTo(dest);
		for (Iterator<DicomElement> it = super.datasetIterator(); it.hasNext();)
			dest.add(it.next());
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		super.toStringBuffer(sb, null);
		return instance.toString() + "\n" + sb.toString() + "\nFrameIndex: " + index; 
	}
	
	public DicomObject getBaseObject() {
		return instance;
	}
	
	@Override
	public int toStringBuffer(StringBuffer sb, DicomObjectToStringParam param) {
		// Unlike toString, lists only the base object plus the frame index line, and counts that
		// line.
		int lines = instance.toStringBuffer(sb, param);
		sb.append("FrameIndex: " + this.index);
		lines++;
		return lines;
	}
}
