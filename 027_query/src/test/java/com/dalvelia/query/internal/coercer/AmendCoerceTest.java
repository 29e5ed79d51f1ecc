package com.dalvelia.query.internal.coercer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvelia.config.internal.ConfigNode;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

/**
 * The "amend" coercion of query results (dicom.query.coerce): an empty value is filled in, a
 * given one is kept, a missing attribute is not added.
 */
public class AmendCoerceTest {

	@Test
	public void onlyEmptyValuesAreAmended() {
		ConfigNode cfg = new ConfigNode(null, "coerce", "InstitutionName");
		cfg.putString("type", "amend");
		cfg.putString("value", "Clinic");
		AmendCoerce coerce = new AmendCoerce(cfg);

		DicomObject empty = new BasicDicomObject();
		empty.putNull(Tag.InstitutionName, VR.LO);
		coerce.coerceDcmObject(empty);
		assertEquals("Clinic", empty.getString(Tag.InstitutionName));

		DicomObject given = new BasicDicomObject();
		given.putString(Tag.InstitutionName, VR.LO, "Hospital");
		coerce.coerceDcmObject(given);
		assertEquals("Hospital", given.getString(Tag.InstitutionName));

		DicomObject missing = new BasicDicomObject();
		coerce.coerceDcmObject(missing);
		assertFalse(missing.contains(Tag.InstitutionName));
	}
}
