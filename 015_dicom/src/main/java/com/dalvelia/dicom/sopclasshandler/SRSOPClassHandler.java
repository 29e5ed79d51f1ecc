/*
 * Makes BasicSOPClassHandler create SrInstance objects and report hasPixels as false.
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.dicom.internal.Instance;
import com.dalvelia.dicom.internal.SrInstance;

import org.dcm4che2.data.DicomObject;

public class SRSOPClassHandler extends BasicSOPClassHandler
{

	@Override
	protected Instance createInstance(DicomObject frame, boolean hasPixels)
	{
		return new SrInstance(frame, hasPixels);
	}

	@Override
	protected boolean hasPixels()
	{
		return false;
	}

}
