package com.dalvelia.dicom.extractor.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvelia.dicom.DicomTestData;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DropContentFactoryTest {

	@TempDir
	File dir;

	@Test
	void fileUrlGivesTheFileAndAnUnknownFormNothing() throws Exception {
		DicomTestData.init();
		File f = new File(dir, "dropped.bin");
		Files.write(f.toPath(), new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, DropContentFactory.getInstance().getContent("file://" + f.getPath()));
		assertNull(DropContentFactory.getInstance().getContent("ftp://host/dropped.bin"));
	}
}
