/*
 * Attaches a lazily parsed slide pixel container to the single instance for each slide, so a slide
 * is handled as one frame.
 */
package com.dalvelia.data.nondicom.svs.sopclasshandler;

import com.dalvelia.data.nondicom.svs.pixelcont.PixelContainerSVS;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.sopclasshandler.SingleFrameSOPClassHandler;

import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SvsSOPClassHandler extends SingleFrameSOPClassHandler
{
	public List<IInstance> handlePixel(DicomObject dcm, DicomStreamData pixelData, ISeries series)
	{
		// The instance key is the SOP Instance UID followed by #0; if that instance already has a
		// container, it is kept so that repeat calls don't parse the data again.
		IInstance inst = series.getInstance(dcm.getString(Tag.SOPInstanceUID) + "#0");
		if (inst.getPixelContainer() != null) return Collections.singletonList(inst);
		inst.setPixelContainer(new PixelContainerSVS(pixelData));
		return Collections.singletonList(inst);
	}

	protected boolean hasPixels()
	{
		return true;
	}
}
