package com.dalvelia.query.servlets.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.dicom.NetTestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An instance uploaded to /cstore with the AE title of a data node is stored there by C-STORE.
 */
public class CStoreServletTest {

	@Test
	public void uploadedInstanceLandsInTheArchive() throws Exception {
		File base = NetTestData.archives("ARCHIVE", "UPLOAD");
		NetTestData.instance(new File(base, "UPLOAD"), "Roe^Jane", "P2", "20210101", "1.2.9", "1.2.9.1", "1.2.9.1.1");
		// the page sends each byte of the file as a character, UTF-8 encoded
		byte[] file = Files.readAllBytes(new File(base, "UPLOAD/1.2.9.1.1.dcm").toPath());
		byte[] utf8 = new String(file, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.UTF_8);
		ServletCall call = new ServletCall(null, "fn=x.dcm&aet=ARCHIVE", "application/octet-stream", utf8, "cstore");
		new CStoreServlet().doPost(call.req, call.resp);
		JSONObject report = new JSONObject(call.text()).getJSONObject("report");
		assertEquals("SUCCESS", report.getString("status"), report.toString());
		File stored = new File(base, "ARCHIVE/1.2.9.1.1.dcm");
		assertTrue(stored.isFile());
		try (DicomInputStream in = new DicomInputStream(stored)) {
			assertEquals("Roe^Jane", in.readDicomObject().getString(Tag.PatientName));
		}
	}

	/** A zip of two series is reported as both series. */
	@Test
	public void zipOfTwoSeriesReportsBoth() throws Exception {
		File base = NetTestData.archives("UPLOAD");
		File dir = new File(base, "UPLOAD");
		NetTestData.instance(dir, "Roe^Jane", "P2", "20210101", "1.2.10", "1.2.10.1", "1.2.10.1.1");
		NetTestData.instance(dir, "Roe^Jane", "P2", "20210101", "1.2.10", "1.2.10.2", "1.2.10.2.1");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String ins : new String[] { "1.2.10.1.1", "1.2.10.2.1" }) {
				out.putNextEntry(new ZipEntry("study/" + ins + ".dcm"));
				out.write(Files.readAllBytes(new File(dir, ins + ".dcm").toPath()));
				out.closeEntry();
			}
		}
		byte[] utf8 = new String(zip.toByteArray(), StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.UTF_8);
		ServletCall call = new ServletCall(null, "fn=x.zip", "application/octet-stream", utf8, "cstore");
		new CStoreServlet().doPost(call.req, call.resp);
		JSONArray sers = new JSONObject(call.text()).getJSONArray("sers");
		assertEquals(2, sers.length(), sers.toString());
		String uids = sers.getJSONObject(0).getString("uid") + " " + sers.getJSONObject(1).getString("uid");
		assertTrue(uids.contains("1.2.10.1") && uids.contains("1.2.10.2"), uids);
	}
}
