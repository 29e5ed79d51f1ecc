package com.dalvelia.renderer.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.renderer.sr.formatter.SRCreatorTest;
import com.dalvelia.servlets.TestServer;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import java.io.File;

import org.dcm4che2.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ReportingServletTest {

	@TempDir
	File dir;

	/** A loaded SR reaches the SR handler of the session (through its image box) and is served. */
	@Test
	void reportOfSessionIsServedAsHtml() throws Exception {
		TestServer.base();
		Root root = SRCreatorTest.report("VA", "GA0000", "Gait Report");
		Num speed = SRCreatorTest.add(root, new Num(root), "VA", "109005", "Speed");
		speed.setValue(3.2);
		speed.setUnit("UCUM", "km/h", "kilometer per hour");
		try (DicomOutputStream out = new DicomOutputStream(new File(dir, "sr.dcm"))) {
			out.writeDicomFile(root.getDcm());
		}
		assertEquals(200, TestServer.get("va/cmd/control?sId=rep1&load=folder://" + dir, TestServer.User).status);

		TestServer.Reply reply = TestServer.get("va/cmd/reporting?sId=rep1&contentType=text/html", TestServer.User);
		for (int i = 0; i < 300 && reply.status == 404; i++) {
			Thread.sleep(100);
			reply = TestServer.get("va/cmd/reporting?sId=rep1&contentType=text/html", TestServer.User);
		}
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("3.2 km/h"), reply.body);

		assertEquals(401, TestServer.get("va/cmd/reporting?sId=rep1", null).status);
		assertEquals(404, TestServer.get("va/cmd/reporting?sId=none", TestServer.User).status);
	}
}
