package com.dalvelia.ui.hpparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

public class HPParserTest {

	/**
	 * Display sets by presentation group; the plugins the protocol hides or shows in its private
	 * block; links only when the protocol has them.
	 */
	@Test
	public void readsDisplaySetsOfGroupAndPrivateUiEntries() {
		DicomObject hp = new BasicDicomObject();
		hp.putString(Tag.HangingProtocolName, VR.SH, "Two pages");
		DicomElement dss = hp.putSequence(Tag.DisplaySetsSequence);
		for (int nr = 1; nr <= 3; nr++) {
			DicomObject ds = dss.addDicomObject(new BasicDicomObject());
			ds.putInt(Tag.DisplaySetNumber, VR.US, nr);
			ds.putInt(Tag.DisplaySetPresentationGroup, VR.US, nr == 3 ? 2 : 1);
		}
		hp.putStrings(hp.resolveTag(0x00950011, "DALVELIA-HANGING", true), VR.LO, new String[] { "maskeditor", "tf", "tf" });

		HPParser parser = new HPParser(hp);
		assertEquals("Two pages", parser.getHPName());
		List<DicomObject> pg2 = parser.getDisplaySets(2);
		assertEquals(1, pg2.size());
		assertEquals(3, pg2.get(0).getInt(Tag.DisplaySetNumber));
		assertEquals(2, parser.getDisplaySets(1).size());
		assertEquals(3, parser.getNumberOfDisplaySets());
		assertEquals(Set.of("maskeditor", "tf"), parser.getUiExcludes());
		assertTrue(parser.getUiIncludes().isEmpty());
		assertNull(parser.getLinkedDisplaySets());
		assertNull(parser.getSyncedDisplaySets());

		hp.putSequence(Tag.NavigationIndicatorSequence).addDicomObject(new BasicDicomObject()).putInts(Tag.ReferenceDisplaySets, VR.US, new int[] { 1, 2 });
		assertEquals(1, parser.getLinkedDisplaySets().size());
	}
}
