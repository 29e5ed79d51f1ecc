package com.dalvelia.renderer.sec.init;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolumeChecker;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

/**
 * What a section renderer is made of; sub-classes build its trafo stack, resampler and lookup
 * table from it.
 */
public abstract class SECInit {

	protected Map<String, Object> params;
	protected String chan;
	protected FilteredImageSet iSet;
	protected IVolume vol;
	protected String renId;
	protected DicomObject ds;
	protected DicomObject hp;
	protected boolean represent;
	protected TrafoStack tStack;

	public SECInit(Map<String, Object> params) {
		this.params = params;
	}

	public void setChannel(String chan) {
		this.chan = chan;
	}

	public void setFilteredImageSet(FilteredImageSet iSet) {
		this.iSet = iSet;
	}

	/**
	 * @param insts the instances (the volume of them is created)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setInstances(List insts) {
		vol = VolumeChecker.accessVolume((List<IInstance>) insts);
	}

	public void setRendererId(String renId) {
		this.renId = renId;
	}

	public void setDisplaySet(DicomObject ds) {
		this.ds = ds;
	}

	public void setHangingProtocol(DicomObject hp) {
		this.hp = hp;
	}

	public void setRepresent(boolean represent) {
		this.represent = represent;
	}

	public IVolume getVolume() {
		return vol;
	}

	public TrafoStack getTStack() {
		return tStack;
	}
}
