/*
 * Creates plain instances without pixels and does not read pixel data; handlePixel just returns
 * the instance stored under "<SOP Instance UID>#0".
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;

import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class UnknownSOPClassHandler extends SingleFrameSOPClassHandler
{

	@Override
	public List<IInstance> handlePixel(DicomObject dcm, DicomStreamData pixelData, ISeries series)
	{
		//ignore pixel data
		IInstance inst = series.getInstance(dcm.getString(Tag.SOPInstanceUID) + "#" + 0);
		// If handleLightWeight did not add that key, the list holds one null element.
		return Collections.singletonList(inst);
	}
	@Override
	protected boolean hasPixels()
	{
		return false;
	}
	

}
