package com.dalvelia.data.file;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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

	@Test
	public void missingFolderFails() throws Exception {
		IResultInfo res = load("folder-missing", "folder://" + dir.resolve("missing"));
		assertFalse(Rsp.isSuccess(response(res)));
	}
}
