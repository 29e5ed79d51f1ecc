package com.dalvelia.dicom.dicomdir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.DicomTestData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomDirCreatorTest {

	@TempDir
	File dir;

	/** The files IM0, IM1, ... in dir: CT images of one series, each with its further attribute lines. */
	File[] images(String... attrs) throws Exception {
		File[] files = new File[attrs.length];
		for (int i = 0; i < files.length; i++) {
			File d = new File(dir, "" + i);
			d.mkdir();
			files[i] = new File(dir, "IM" + i);
			DicomTestData.dcm(d, "(0008,0016) UI =CTImageStorage\n(0008,0060) CS [CT]\n(0010,0010) PN [Doe^John]\n(0010,0020) LO [PAT-3]\n"
					+ "(0020,000d) UI [1.2.3.7]\n(0020,000e) UI [1.2.3.7.1]\n(0028,0010) US 1\n(0028,0011) US 1\n(0028,0100) US 16\n"
					+ attrs[i], "OW", new byte[2]).renameTo(files[i]);
		}
		return files;
	}

	@Test
	void recordsOfTwoImagesOfOneSeriesAreLinkedByTheirOffsets() throws Exception {
		File[] files = images("(0008,0018) UI [1.2.3.7.1.0]\n(0020,0013) IS [1]", "(0008,0018) UI [1.2.3.7.1.1]\n(0020,0013) IS [2]");
		DicomDirCreator.DicomDir dd = new DicomDirCreator().createDicomDir(files);

		DicomObject dcmDir = new DicomInputStream(new ByteArrayInputStream(dd.dDir)).readDicomObject();
		DicomElement recs = dcmDir.get(Tag.DirectoryRecordSequence);
		String[] types = new String[recs.countItems()];
		for (int i = 0; i < types.length; i++)
			types[i] = recs.getDicomObject(i).getString(0x00041430); // Directory Record Type
		assertArrayEquals(new String[] {"PATIENT", "STUDY", "SERIES", "IMAGE", "IMAGE"}, types);
		// where the records (items) start in the file
		List<Integer> pos = new ArrayList<Integer>();
		for (int i = 0; i + 3 < dd.dDir.length; i++)
			if ((dd.dDir[i] & 0xff) == 0xfe && (dd.dDir[i + 1] & 0xff) == 0xff && dd.dDir[i + 2] == 0 && (dd.dDir[i + 3] & 0xff) == 0xe0)
				pos.add(i);
		assertEquals((int) pos.get(0), dcmDir.getInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity));
		assertEquals((int) pos.get(0), dcmDir.getInt(Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity));
		for (int i = 0; i < 3; i++)
			assertEquals((int) pos.get(i + 1), recs.getDicomObject(i).getInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity));
		assertEquals((int) pos.get(4), recs.getDicomObject(3).getInt(Tag.OffsetOfTheNextDirectoryRecord));
		assertEquals(0, recs.getDicomObject(4).getInt(Tag.OffsetOfTheNextDirectoryRecord));
		Set<Object> referenced = new HashSet<Object>();
		for (int i = 3; i < 5; i++) // Referenced File ID
			referenced.add(dd.fileSet.get(String.join("/", recs.getDicomObject(i).getStrings(0x00041500))));
		assertEquals(Set.of(files), referenced);
	}

	@Test
	void aRepeatedInstanceKeepsTheFileItsRecordReferences() throws Exception {
		// two files holding the same SOP instance UID
		File[] files = images("(0008,0018) UI [1.2.3.7.1.1]", "(0008,0018) UI [1.2.3.7.1.1]");
		DicomDirCreator.DicomDir dd = new DicomDirCreator().createDicomDir(files);

		DicomObject dcmDir = new DicomInputStream(new ByteArrayInputStream(dd.dDir)).readDicomObject();
		DicomElement recs = dcmDir.get(Tag.DirectoryRecordSequence);
		assertEquals(4, recs.countItems());
		assertEquals(1, dd.fileSet.size());
		assertEquals(files[0], dd.fileSet.get(String.join("/", recs.getDicomObject(3).getStrings(0x00041500))));
	}
}
