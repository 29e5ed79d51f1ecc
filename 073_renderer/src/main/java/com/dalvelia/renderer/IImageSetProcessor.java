package com.dalvelia.renderer;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.ImageSetContainer;

import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * Works on the renderers of an image box after they are created (extension point
 * {@link ImageSetProcessors#ExtPt}).
 */
public interface IImageSetProcessor {

	/**
	 * Called before the renderers of the image box are created.
	 */
	public void reset(FilteredImageSet imgSet, DicomObject dispSet, String chan);

	public void process(ImageSetContainer imgSetCont, List<? extends IRenderer> renderer, FilteredImageSet imgSet,
			DicomObject dispSet, String chan);
}
