/*
 * Common base for instance wrappers around a DICOM object, holding the series link, pixel
 * container and value transform, all set from outside. An instance's identity comes from getKey,
 * which joins the SOP instance UID with the subclass's frame number.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.util.DcmValue;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public abstract class AbstractInstance<T extends DicomObject> extends DicomNode<T> implements IInst {

	protected Series series;
	protected IPixelContainer pixelContainer;
	protected boolean hasPixels;
	
	protected IValueTrafo valTrafo;
	
	public AbstractInstance(T reference, boolean hasPixels) {
		super(reference);
		this.hasPixels = hasPixels;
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
		return hasPixels;
	}
	
	@Override
	public boolean isMeta(Map<String, List<IInstance>> instances) {
		return !hasPixels();
	}
	
	@Override	
	public boolean needsPixelConversion() {
		return DcmValue.needsPixelConversion(reference);
	}
	
	@Override
	public IPixelContainer getPixelContainer() {
		return pixelContainer;
	}
	
	@Override
	public void setPixelContainer(IPixelContainer cont) {
		this.pixelContainer = cont;
	}
	
	@Override
	public IReferenceCheck getReferenceCheck() {
		// No reference check at this level; KosInstance supplies one.
		return null;
	}
	
	@Override
	public String getKey() {
		String uid = reference.getString(Tag.SOPInstanceUID);
		if ((uid == null) || (uid.length() == 0))
			System.out.println("AbstractInstance: WARNING: missing SOPInstanceUID");
		return uid+"#"+getFrameNr();
	}

	public void setValueTrafo(IValueTrafo valTrafo) {
		this.valTrafo = valTrafo;
	}
	
	@Override
	public IValueTrafo getValueTrafo() {
		return valTrafo;
	}
		
}
