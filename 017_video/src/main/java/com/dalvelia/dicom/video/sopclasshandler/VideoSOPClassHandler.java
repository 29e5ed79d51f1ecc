/*
 * Handles the video SOP class. It creates VideoInstance objects flagged as having pixels, and it
 * attaches a PixelContainerVideo to the instance found for an incoming pixel stream.
 */
package com.dalvelia.dicom.video.sopclasshandler;

import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.sopclasshandler.BasicSOPClassHandler;
import com.dalvelia.dicom.video.instance.VideoInstance;

import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class VideoSOPClassHandler extends BasicSOPClassHandler {
	
	@Override
	protected boolean hasPixels() {
		return true;
	}
	
	@Override
	protected VideoInstance createInstance(DicomObject frame, boolean hasPixels) {
		return new VideoInstance(frame, hasPixels);
	}
	
	@Override
	public List<IInstance> handlePixel(DicomObject dcm, DicomStreamData pixelData, ISeries series) {
		// The lookup key is the SOP Instance UID plus "#0", so UID 1.2.3 gives "1.2.3#0"; the
		// suffix is always 0, so every call for one UID finds the same instance.
		String sopi = dcm.getString(Tag.SOPInstanceUID) + "#" + 0;
		IInstance inst = series.getInstance(sopi);
		// Only the first call attaches a container. Later calls for the same UID keep the existing
		// one, ignore their pixelData, and return the same one-element list.
		if (inst.getPixelContainer() == null) {
			inst.setPixelContainer(new PixelContainerVideo(pixelData));
			return Collections.singletonList(inst);
		} else {
			return Collections.singletonList(inst);
		}
	}
	
}
