package com.dalvelia.uploader.internal.upl.anonymizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvelia.uploader.internal.Dicom;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AnonymizerTest {

	@Test
	public void commandLineReplacesIdentifyingTags(@TempDir Path dir) throws Exception {
		File in = dir.resolve("ct.dcm").toFile();
		Files.write(in.toPath(), Dicom.create());

		// without an output name the result goes beside the input
		Anonymizer.main(new String[] { in.getPath() });

		DicomObject out;
		try (DicomInputStream din = new DicomInputStream(new File(in.getPath() + "_anonymized.dcm"))) {
			out = din.readDicomObject();
		}
		assertEquals("ANONYMIZED^^^", out.getString(Tag.PatientName));
		assertNull(out.getString(Tag.PatientBirthDate));
		assertEquals("050Y", out.getString(Tag.PatientAge));
		assertFalse(out.contains(0x00101040));
		assertFalse(out.contains(0x00091001));
		assertEquals("CT", out.getString(Tag.Modality));
	}

	@Test
	public void privateElementOfAllowedCreatorKeepsItsValue() {
		DicomObject plain = new BasicDicomObject();
		plain.putString(Tag.PatientName, VR.PN, "Doe^John");
		plain.putString(0x7FE10010, VR.LO, "KRETZ_US"); // private creator
		plain.putBytes(0x7FE11001, VR.OB, new byte[] { 1, 2, 3, 4 });

		DicomObject out = new Anonymizer().anonymize(plain, "ANONYMIZED");
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, out.getBytes(out.resolveTag(0x7FE11001, "KRETZ_US")));
	}

	@Test
	public void patientIdsAreRemoved() {
		DicomObject plain = new BasicDicomObject();
		plain.putString(Tag.PatientName, VR.PN, "Doe^John");
		plain.putString(Tag.PatientID, VR.LO, "P-4711");
		plain.putString(0x00101000, VR.LO, "H-0815"); // Other Patient IDs
		plain.putSequence(0x00101002).addDicomObject(new BasicDicomObject()).putString(Tag.PatientID, VR.LO, "H-0815");

		DicomObject out = new Anonymizer().anonymize(plain, "ANONYMIZED");
		assertFalse(out.contains(Tag.PatientID));
		assertFalse(out.contains(0x00101000));
		assertFalse(out.contains(0x00101002));
	}

	@Test
	public void itemsOfStandardSequencesAreAnonymized() {
		DicomObject plain = new BasicDicomObject();
		plain.putString(Tag.PatientName, VR.PN, "Doe^John");
		// Source Patient Group Identification Sequence
		DicomObject item = plain.putSequence(0x00100026).addDicomObject(new BasicDicomObject());
		item.putString(Tag.PatientID, VR.LO, "P-4711");
		item.putString(0x00090010, VR.LO, "ACME"); // private creator
		item.putString(0x00091001, VR.LO, "Doe");

		DicomObject out = new Anonymizer().anonymize(plain, "ANONYMIZED").getNestedDicomObject(0x00100026);
		assertFalse(out.contains(Tag.PatientID));
		assertFalse(out.contains(0x00091001));
	}
}
