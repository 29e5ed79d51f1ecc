package com.dalvelia.sr.tree;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Time node; the time is written to (0040,A122) but can also be read from (0040,A032).
 */
public class Time extends Node {

	public Time(DicomObject dcm, Root root) {
		super(dcm, root);
	}

	public Time(Root root) {
		super(new BasicDicomObject(), root);
		// (0040,A040) Value Type
		dcm.putString(0x0040A040, VR.CS, "TIME");
	}

	// reads (0040,A122), falling back to (0040,A032)
	public Date getTime() {
		Date d = dcm.getDate(0x0040A122);
		if (d == null) {
			d = dcm.getDate(0x0040A032);
		}
		return d;
	}

	/**
	 * Writing with VR TM keeps only the time of day; the date part of d is dropped.
	 */
	public void setTime(Date d) {
		dcm.putDate(0x0040A122, VR.TM, d);
	}

	protected static int[] hanTags;

	@Override
	protected int[] handledTags() {
		if (hanTags == null) {
			int[] hTags = { 0x0040A040, 0x0040A122, };
			int[] pTags = super.handledTags();
			hanTags = new int[pTags.length + hTags.length];
			// copy hTags and pTags into hanTags:
			System.arraycopy(hTags, 0, hanTags, 0, hTags.length);
			System.arraycopy(pTags, 0, hanTags, hTags.length, pTags.length);
		}
		return hanTags;
	}

	@Override
	public String toString(String pre, boolean rek) {
		// If neither time tag is set, getTime returns null and an empty value is printed.
		Date t = getTime();
		return toString(pre, "TIME", t == null ? "" : new SimpleDateFormat("HH:mm:ss")
				.format(t), rek);
	}

}
