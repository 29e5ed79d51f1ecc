/*
 * Adds pixel description attributes to 8-bit objects lacking BitsStored, then hands them to the
 * multiframe base.
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.internal.Series;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class VAMultiframeSOPClassHandler extends MultiframeSOPClassHandler
{
	@Override
	public void handleLightWeight(DicomObject dcm, Series series, List<IInstance> generatedInstances)
	{
		//8 bit files without bits stored get a monochrome pixel description
		int bitsAlloc = dcm.getInt(Tag.BitsAllocated, -1);
		int bitsStored = dcm.getInt(Tag.BitsStored, -1);
		// Absent attributes read as -1; three attributes are then written into the caller's object
		// by numeric tag: US 8, US 1 and CS MONOCHROME2. Other objects pass unchanged.
		if(bitsAlloc == 8 && bitsStored == -1)
		{
			dcm.putInt(2621697, VR.US, 8);
			dcm.putInt(2621442, VR.US, 1);
			dcm.putString(2621444, VR.CS, "MONOCHROME2");
		}
		super.handleLightWeight(dcm, series, generatedInstances);
	}
}
