package com.dalvelia.data.file;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.load;
import static com.dalvelia.data.DataTestSupport.response;
import static com.dalvelia.data.DataTestSupport.send;
import static com.dalvelia.data.DataTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Rsp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FolderHandlerTest {

	@TempDir
	Path dir;

	/**
	 * Two DICOM files and a text file: the study loads with the two instances, the text file is
	 * left out, and the pixels load from the files on request.
	 */
	@Test
	public void loadsStudyFromFolder() throws Exception {
		write(new File(dir.toFile(), "a.dcm"), image("1.2.3", "1.2.3.4", "1.2.3.4.1"));
		write(new File(dir.toFile(), "b.dcm"), image("1.2.3", "1.2.3.4", "1.2.3.4.2"));
		Files.writeString(dir.resolve("notes.txt"), "not a DICOM file, just some notes");

		IResultInfo res = load("folder-job", "folder://" + dir);
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		List<IInstance> insts = instances(res);
		assertEquals(2, insts.size());

		send("folder-job", "loadPixels", insts);
		for (IInstance inst : insts)
			assertNotNull(inst.getPixelContainer());
	}

	/**
	 * The whole folder and one of its series requested together: the whole folder loads.
	 */
	@Test
	public void wholeFolderAndOneSeriesLoadTheWholeFolder() throws Exception {
		write(new File(dir.toFile(), "a.dcm"), image("1.2.3", "1.2.3.4", "1.2.3.4.1"));
		write(new File(dir.toFile(), "b.dcm"), image("1.2.3", "1.2.3.5", "1.2.3.5.1"));

		IResultInfo res = send("folder-both", "loadLightweight",
				new ArrayList<String>(Arrays.asList("folder://" + dir, "folder://" + dir + "?ser=1.2.3.5")));
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		assertEquals(2, instances(res).size());
	}

	/**
	 * A zip archive cut short fails the load.
	 */
	@Test
	public void truncatedZipFails() throws Exception {
		File zip = new File(dir.toFile(), "study.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 1; i <= 2; i++) {
				out.putNextEntry(new ZipEntry(i + ".dcm"));
				out.write(bytes(image("1.2.3", "1.2.3.4", "1.2.3.4." + i)));
				out.closeEntry();
			}
		}
		byte[] all = Files.readAllBytes(zip.toPath());
		Files.write(zip.toPath(), Arrays.copyOf(all, all.length / 2));

		IResultInfo res = load("zip-truncated", "zip://" + zip);
		assertFalse(Rsp.isSuccess(response(res)));
	}

	@Test
	public void missingFolderFails() throws Exception {
		IResultInfo res = load("folder-missing", "folder://" + dir.resolve("missing"));
		assertFalse(Rsp.isSuccess(response(res)));
	}
}
