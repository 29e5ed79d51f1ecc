/*
 * Wraps an instance for a selection. Data, pixels, keys and reference checks are read from the
 * wrapped instance, while the series link is held separately. This lets one instance sit in a
 * selected series without its own series being changed.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IValueTrafo;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class SelInstance<T extends IInstance> implements IInst {

	protected T instance;
	/**
	 * Null until setSeries is called. Unlike the other members, it is not forwarded to the wrapped
	 * instance.
	 */
	protected ISeries series;
	
	public SelInstance(T instance) {
		this.instance = instance;
	}
	
	@Override
	public DicomObject getDicomObject() {
		return instance.getDicomObject();
	}
	
	@Override
	public ISeries getSeries() {
		return series;
	}
	
	@Override
	public void setSeries(Series series) {
		this.series = series;
	}
	
	@Override
	public boolean hasPixels() {
		return instance.hasPixels();
	}
	
	@Override
	public String getRendererType() {
		return instance.getRendererType();
	}
	
	@Override
	public boolean isSingle() {
		return instance.isSingle();
	}
	
	@Override
	public boolean isMeta(Map<String, List<IInstance>> instances) {
		return instance.isMeta(instances);
	}
	
	@Override
	public boolean needsPixelConversion() {
		return instance.needsPixelConversion();
	}

	@Override
	public IPixelContainer getPixelContainer() {
		return instance.getPixelContainer();
	}

	@Override
	public void setPixelContainer(IPixelContainer pixelContainer) {
		// Writes through to the wrapped instance, so the pixel container is shared with it.
		instance.setPixelContainer(pixelContainer);
	}

	@Override
	public IReferenceCheck getReferenceCheck() {
		return instance.getReferenceCheck();
	}
	
	@Override
	public int getFrameNr() {
		return instance.getFrameNr();
	}
	
	@Override
	public String getKey() {
		return instance.getKey();
	}

	@Override
	public IValueTrafo getValueTrafo() {
		return instance.getValueTrafo();
	}
	
	@Override
	public String toString() {
		return super.toString()+" ->\n"+(instance == null ? "No referenced instance." : instance.toString());
	}
	
	@Override
	public IInstance createSelInstance() {
		// Wrapping goes only one level deep, so calling this on a wrapper always throws.
		throw new RuntimeException("Don't create a selected instance from a selected instance!");
	}
	
}
