package com.dalvelia.hp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stored protocols: one stored again under its name takes the place of the earlier one, in the
 * folder as in what is offered, and is read back from the folder; a name the folder does not hold
 * is left to the next source (null, no no-match).
 */
class FolderHPSourceTest {

	@Test
	void protocolStoredAgainReplacesItsNamesakeAndIsReadBack(@TempDir File dir) {
		FolderHPSource source = new FolderHPSource(dir);
		assertTrue(source.storeHP(protocol("first")));
		assertTrue(source.storeHP(protocol("second")));
		assertEquals(1, dir.listFiles().length);

		List<DicomObject> read = new FolderHPSource(dir).getHPs();
		assertEquals(1, read.size());
		assertEquals("second", read.get(0).getString(Tag.HangingProtocolDescription));
		assertEquals("second", source.getHP("Mine", null).getString(Tag.HangingProtocolDescription));

		DicomObject query = new BasicDicomObject();
		query.putSequence(Tag.HangingProtocolDefinitionSequence).addDicomObject(new BasicDicomObject()).putString(Tag.Modality, VR.CS, "CT");
		assertNull(source.queryHP(query, "Other", null, true));
		assertNull(source.getHP("Other", null));

		assertFalse(new FolderHPSource(null).storeHP(protocol("third")));
	}

	static DicomObject protocol(String desc) {
		DicomObject hp = new BasicDicomObject();
		hp.putString(Tag.HangingProtocolName, VR.SH, "Mine");
		hp.putString(Tag.HangingProtocolDescription, VR.LO, desc);
		hp.putSequence(Tag.HangingProtocolDefinitionSequence).addDicomObject(new BasicDicomObject()).putString(Tag.Modality, VR.CS, "CT");
		return hp;
	}
}
