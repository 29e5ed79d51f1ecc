package com.dalvelia.uploader.internal.upl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.servlets.internal.event.EventServlet;
import com.dalvelia.uploader.internal.Dicom;
import com.dalvelia.uploader.internal.Http;
import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.uploader.internal.repo.RepoServlet;
import com.dalvelia.uploader.internal.repo.ValidFile;
import com.dalvelia.uploader.internal.upl.tasks.Servlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UploadSinglePartServletTest {

	@BeforeAll
	public static void config() throws Exception {
		Launcher.fillRegistry();
	}

	@AfterEach
	public void noMockup() {
		Servlet.setMockup(null);
	}

	/** Uploads the file as a browser does: each byte a character, sent as UTF-8. */
	protected static String upload(byte[] file) throws Exception {
		byte[] body = new String(file, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.UTF_8);
		Http http = Http.call(new UploadSinglePartServlet(), "POST", "fn=ct.dcm", null, body);
		assertEquals(200, http.status);
		return new JSONObject(http.text()).getString("id");
	}

	@Test
	public void uploadStoresAnonymizedDicomInRepo() throws Exception {
		String id = upload(Dicom.create());

		File session = new File(HashUtil.repo.pathCode(id));
		File stored = new File(session, "data/" + Dicom.SeriesUID + "/ct.dcm");
		DicomObject dcm;
		try (DicomInputStream in = new DicomInputStream(stored)) {
			dcm = in.readDicomObject();
		}
		assertEquals(id + "^^^", dcm.getString(Tag.PatientName));
		assertEquals(8, dcm.getBytes(Tag.PixelData).length);
		assertTrue(new ValidFile(session).readValidFileContent().dataDate > 0);

		// the session lists its series, and the administrator's repository list shows it
		JSONObject listed = new JSONObject(Http.call(new UploadSinglePartServlet(), "GET", "id=" + id, null, null).text());
		assertEquals("CT", listed.getJSONArray("sers").getJSONObject(0).getString("mod"));
		assertTrue(Http.call(new RepoServlet(), "GET", null, null, null).text().contains("<td>" + id + "</td>"));
	}

	@Test
	public void unpaidSessionIsNotLoaded() throws Exception {
		String id = upload(Dicom.create());
		Map<String, Object> browser = new HashMap<String, Object>();
		assertEquals(403, Http.call(new UploadSinglePartServlet(), "GET", "id=" + id + "&triggerload=true", null, null, browser).status);
		assertEquals(401, Http.call(new EventServlet(), "GET", "sId=" + id + "&eId=renditionSize&eDest=nowhere", null, null, browser).status);
	}

	/** The browser that passed code and payment displays that session (the viewer's events), and no other. */
	@Test
	public void paidSessionIsShownToTheBrowserThatLoadedItOnly() throws Exception {
		String id = upload(Dicom.create());
		String other = upload(Dicom.create());
		new ValidFile(new File(HashUtil.repo.pathCode(id))).setPayed("Basic", "prepaid", null);
		Servlet.setMockup(url -> new ByteArrayInputStream(new byte[0]));
		Map<String, Object> browser = new HashMap<String, Object>();
		assertEquals(200, Http.call(new UploadSinglePartServlet(), "GET", "id=" + id + "&triggerload=true", null, null, browser).status);
		assertEquals(200, Http.call(new EventServlet(), "GET", "sId=" + id + "&eId=renditionSize&eDest=nowhere", null, null, browser).status);
		assertEquals(401, Http.call(new EventServlet(), "GET", "sId=" + other + "&eId=renditionSize&eDest=nowhere", null, null, browser).status);
	}

	@Test
	public void wrongBetaCodeIsRefused() throws Exception {
		String id = upload(Dicom.create());
		Http http = Http.call(new UploadSinglePartServlet(), "GET", "id=" + id + "&paymethod=betatester&paycode=wrong&offer=Gold", null, null);
		assertEquals(404, http.status);
		assertTrue(Account.computeValidSeconds(new ValidFile(new File(HashUtil.repo.pathCode(id))).readValidFileContent()) <= 0);
	}

	@Test
	public void wrongTokenOfSecuredSessionIsRefused() throws Exception {
		String id = upload(Dicom.create());
		new ValidFile(new File(HashUtil.repo.pathCode(id))).setSecurityToken("19700101");
		assertEquals(401, Http.call(new UploadSinglePartServlet(), "GET", "id=" + id + "&token=19700102", null, null).status);
		assertEquals(200, Http.call(new UploadSinglePartServlet(), "GET", "id=" + id + "&token=19700101", null, null).status);
	}
}
