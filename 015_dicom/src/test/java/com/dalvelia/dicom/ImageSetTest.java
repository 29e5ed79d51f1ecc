package com.dalvelia.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImageSetTest {

	@BeforeAll
	static void init() throws Exception {
		DicomTestData.init();
	}

	static List<IInstance> series(String uid, String modality) {
		List<IInstance> insts = new ArrayList<IInstance>();
		for (int i = 1; i <= 2; i++) {
			DicomObject d = new BasicDicomObject();
			d.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
			d.putString(Tag.SOPInstanceUID, VR.UI, uid + "." + i);
			d.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.8");
			d.putString(Tag.SeriesInstanceUID, VR.UI, uid);
			d.putString(Tag.Modality, VR.CS, modality);
			insts.addAll(DataBuilder.createIInstance(d));
		}
		return insts;
	}

	@Test
	void filterSequenceKeepsTheMatchingImagesOnly() {
		Map<String, List<IInstance>> fragments = new HashMap<String, List<IInstance>>();
		fragments.put("1.2.3.8.1", series("1.2.3.8.1", "CT"));
		fragments.put("1.2.3.8.2", series("1.2.3.8.2", "MR"));
		ImageSet set = new ImageSet("set", fragments, 1);
		// one filter operation: Modality (0008,0060) is CT
		DicomObject filter = new BasicDicomObject();
		filter.putInt(Tag.SelectorAttribute, VR.AT, Tag.Modality); // Selector Attribute
		filter.putString(Tag.SelectorAttributeVR, VR.CS, "CS"); // Selector Attribute VR
		filter.putString(Tag.SelectorCSValue, VR.CS, "CT"); // Selector CS Value
		DicomObject ds = new BasicDicomObject();
		ds.putSequence(0x00720400).addDicomObject(filter); // Filter Operations Sequence

		FilteredImageSet filtered = set.getFilteredImageSet(ds);
		assertNotNull(filtered.getInstances());
		assertEquals(2, filtered.getInstances().size());
		for (IInstance inst : filtered.getInstances())
			assertEquals("CT", inst.getDicomObject().getString(Tag.Modality));
	}

	@Test
	void filterByAttributePresenceKeepsTheImagesThatHaveIt() {
		Map<String, List<IInstance>> fragments = new HashMap<String, List<IInstance>>();
		fragments.put("1.2.3.8.1", series("1.2.3.8.1", "CT"));
		fragments.put("1.2.3.8.2", series("1.2.3.8.2", "CT"));
		for (IInstance inst : fragments.get("1.2.3.8.1"))
			inst.getDicomObject().putString(Tag.ImageLaterality, VR.CS, "R");
		ImageSet set = new ImageSet("set", fragments, 1);
		// one filter operation: Image Laterality (0020,0062) is present
		DicomObject filter = new BasicDicomObject();
		filter.putInt(Tag.SelectorAttribute, VR.AT, Tag.ImageLaterality); // Selector Attribute
		filter.putString(0x00720404, VR.CS, "PRESENT"); // Filter-by Attribute Presence
		DicomObject ds = new BasicDicomObject();
		ds.putSequence(0x00720400).addDicomObject(filter); // Filter Operations Sequence

		FilteredImageSet filtered = set.getFilteredImageSet(ds);
		assertEquals(2, filtered.getInstances().size());
		for (IInstance inst : filtered.getInstances())
			assertEquals("R", inst.getDicomObject().getString(Tag.ImageLaterality));
	}
}
