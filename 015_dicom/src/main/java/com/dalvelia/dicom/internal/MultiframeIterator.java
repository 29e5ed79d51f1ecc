/*
 * Walks one SOP instance's frames in a series by key "uid#1", "uid#2" and onward, stopping at the
 * first missing frame number.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;

import java.util.Iterator;

public class MultiframeIterator implements Iterator<IInstance> {

	private int frame = 1;
	private ISeries series;
	private String insUid;
	
	public MultiframeIterator(ISeries series, String insUid) {
		this.series = series;
		this.insUid = insUid;
	}
	
	@Override
	public boolean hasNext() {
		if (series.getInstance(insUid+"#"+frame) != null)
			return true;
		return false;
	}

	@Override
	public IInstance next() {
		// Does not check hasNext; it looks up the current frame and then advances.
		IInstance ins = series.getInstance(insUid+"#"+frame);
		frame++;
		return ins;		
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
