package com.dalvelia.dicom.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DcmUtilsTest {

	@Test
	void personNameWithoutIdeographicPartKeepsItsPhoneticPart() {
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.PatientName, VR.PN, "Yamada^Tarou==yamada^tarou");

		JSONObject name = DcmUtils.toJSON(dcm).getJSONObject("00100010").getJSONArray("Value").getJSONObject(0);
		assertEquals("Yamada^Tarou", name.getString("Alphabetic"));
		assertFalse(name.has("Ideographic"));
		assertEquals("yamada^tarou", name.getString("Phonetic"));
		assertEquals("Yamada^Tarou==yamada^tarou", DcmUtils.toDcm(DcmUtils.toJSON(dcm)).getString(Tag.PatientName));
	}
}
