/*
 * Makes BasicSOPClassHandler create ScInstance objects, always with hasPixels true whatever flag
 * the caller passes.
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.dicom.internal.Instance;
import com.dalvelia.dicom.internal.ScInstance;

import org.dcm4che2.data.DicomObject;

public class ScSOPClassHandler extends BasicSOPClassHandler
{

	@Override
	protected Instance createInstance(DicomObject frame, boolean hasPixels)
	{
		return new ScInstance(frame, true); // SC hasPixels is ignored
	}
}
