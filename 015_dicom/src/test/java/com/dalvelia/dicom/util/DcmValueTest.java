package com.dalvelia.dicom.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

class DcmValueTest {

	@Test
	void valueRangeOf32BitsStoredIsTheLargestInt() {
		DicomObject dcm = new BasicDicomObject();
		dcm.putInt(Tag.BitsStored, VR.US, 32);
		assertEquals(Integer.MAX_VALUE, DcmValue.getValueRange(dcm));
	}
}
