package com.dalvelia.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataBuilderTest {

	static final String CT = "(0008,0016) UI =CTImageStorage\n(0008,0018) UI [1.2.3.4.1.1]\n(0008,0060) CS [CT]\n"
			+ "(0010,0010) PN [Doe^Jane]\n(0010,0020) LO [PAT-1]\n(0020,000d) UI [1.2.3.4.1]\n(0020,000e) UI [1.2.3.4.1.2]\n"
			+ "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 4\n(0028,0100) US 16\n"
			+ "(0028,0101) US 16\n(0028,0102) US 15\n(0028,0103) US 1\n(0028,1052) DS [-1024]\n(0028,1053) DS [2]";
	static final int[] STORED = {-1000, -1, 0, 1, 2, 100, 1000, 2047};

	@TempDir
	File dir;

	@BeforeAll
	static void init() throws Exception {
		DicomTestData.init();
	}

	@Test
	void fileGoesIntoModelWithItsRescaledPixelValues() throws Exception {
		IRoot root = DataBuilder.createRoot();
		List<IInstance> insts = DicomTestData.load(root, DicomTestData.dcm(dir, CT, "OW", DicomTestData.le16(STORED)));

		IPatient pat = root.getPatients().next();
		assertEquals("PAT-1", pat.getDicomObject().getString(0x00100020));
		IInstance inst = root.getStudy("1.2.3.4.1").getSeries("1.2.3.4.1.2").getInstance("1.2.3.4.1.1#0");
		assertEquals(List.of(inst), insts);
		short[] px = (short[]) inst.getPixelContainer().getPixels();
		for (int i = 0; i < STORED.length; i++)
			assertEquals(STORED[i] * 2 - 1024, inst.getValueTrafo().da2lo(px[i] & 0xffff), 1e-9);
	}

	@Test
	void transferSyntaxWithoutHandlerFails() throws Exception {
		// RLE Lossless has no handler in these parts; the pixel data container finds none
		File rle = DicomTestData.dcm(dir, CT, "OW", DicomTestData.le16(STORED), "dcmcrle");
		assertThrows(NullPointerException.class, () -> DicomTestData.load(DataBuilder.createRoot(), rle));
	}
}
