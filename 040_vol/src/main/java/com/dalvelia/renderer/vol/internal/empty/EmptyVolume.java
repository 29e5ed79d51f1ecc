/*
 * Volume that keeps only its instance list. Slices come from the instances' own pixel arrays and
 * bricks from an iterator that reports only geometry. The section and line iterators are null, and
 * fill does nothing.
 */
package com.dalvelia.renderer.vol.internal.empty;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.ILineIterator;
import com.dalvelia.renderer.vol.ISectionIterator;
import com.dalvelia.renderer.vol.ISliceIterator;
import com.dalvelia.renderer.vol.internal.Volume;

import java.util.List;

/**
 * A volume implementation which does not hold any image data but provides all required
 * iterators.
 */
public class EmptyVolume extends Volume {

	public EmptyVolume(List<IInstance> instances, String sopInstance) {
		super(instances, sopInstance);
	}

	@Override
	public ISliceIterator getSliceIterator() {
		return new EmptySliceIterator(this);
	}

	@Override
	public IBrickIterator getBrickIterator() {
		return new EmptyBrickIterator(this);
	}

	@Override
	public ISectionIterator getSectionIterator() {
		return null;
	}

	@Override
	public ISectionIterator getSectionIterator(int itrType) {
		return null;
	}

	@Override
	public ILineIterator getLineIterator(int dim, ILineIterator.IStopCriteria crit) {
		return null;
	}

	/**
	 * Empty, so no pixel data is ever copied into volume storage.
	 */
	@Override
	protected void fill(EventManager man) {
	}
}
