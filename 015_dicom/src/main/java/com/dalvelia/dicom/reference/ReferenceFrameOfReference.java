/*
 * Treats a series or instances as referenced when their Frame of Reference UID equals the one read
 * from the given DICOM object. A whole series counts whenever its series-level UID matches,
 * whatever its instances hold.
 */
package com.dalvelia.dicom.reference;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.ISeries;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ReferenceFrameOfReference implements IReferenceCheck {

	private String foR;

	public ReferenceFrameOfReference(DicomObject dcm) {
		foR = dcm.getString(Tag.FrameOfReferenceUID);
	}

	@Override
	public boolean isReferencingSeries(List<IInstance> insts) {
		// Only the first instance is compared; an empty list throws IndexOutOfBoundsException.
		return foR.equals(insts.get(0).getDicomObject().getString(Tag.FrameOfReferenceUID));
	}

	@Override
	public boolean isReferencingSeries(ISeries ser) {
		return foR.equals(ser.getDicomObject().getString(Tag.FrameOfReferenceUID));
	}

	@Override
	public boolean isReferencingWholeSeries(ISeries ser) {
		return isReferencingSeries(ser);
	}

	@Override
	public boolean isReferencingInstances(List<IInstance> insts) {
		// Every instance must match; an empty list passes.
		for(int i=0;i<insts.size();i++) {
			if(!foR.equals(insts.get(i).getDicomObject().getString(Tag.FrameOfReferenceUID)))
				return false;
		}
		return true;
	}
}
