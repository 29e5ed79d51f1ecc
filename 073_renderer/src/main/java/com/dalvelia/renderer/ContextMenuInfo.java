package com.dalvelia.renderer;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;

import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * Payload of a context menu request: the renderers and data of the image box asked.
 */
public class ContextMenuInfo {

	protected List<? extends IRenderer> renderer;
	protected ImageSetContainer imgSetCont;
	protected List<List<IInstance>> instances;
	protected DicomObject displaySet;

	public ContextMenuInfo(List<? extends IRenderer> renderer, ImageSetContainer imgSetCont,
			List<List<IInstance>> instances, DicomObject displaySet) {
		this.renderer = renderer;
		this.imgSetCont = imgSetCont;
		this.instances = instances;
		this.displaySet = displaySet;
	}

	public List<? extends IRenderer> getRenderer() {
		return renderer;
	}

	public ImageSetContainer getImageSetContainer() {
		return imgSetCont;
	}

	/**
	 * @return image stack first, supplementary stack second (when there is one)
	 */
	public List<List<IInstance>> getInstances() {
		return instances;
	}

	public DicomObject getDisplaySet() {
		return displaySet;
	}
}
