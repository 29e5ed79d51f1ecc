package com.dalvelia.uploader.internal.upl;

import static com.dalvelia.servlets.TestServer.User;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport.Handler;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.servlets.internal.control.ControlServlet;
import com.dalvelia.servlets.internal.event.EventServlet;
import com.dalvelia.servlets.internal.hanging.HangingServlet;
import com.dalvelia.servlets.internal.wado.WadoServlet;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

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

	/**
	 * The display page's camera (WADO download) and gallery (show of a protocol) work for the session
	 * the browser was granted; another session and a load stay refused.
	 */
	@Test
	public void paidSessionsCameraAndGalleryAreTheBrowsersOnly() throws Exception {
		String id = upload(Dicom.create());
		new ValidFile(new File(HashUtil.repo.pathCode(id))).setPayed("Basic", "prepaid", null);
		BlockingQueue<String> shown = new LinkedBlockingQueue<String>(); // the protocols applied, "filled" when the view is built
		EventManager.getInstance(id).register(EventManager.createEventHandlerProvider(new Handler(e -> {
			if (e.getPayload() instanceof ImageSetContainer)
				shown.add(((ImageSetContainer) e.getPayload()).getHangingProtocol().getString(Tag.HangingProtocolName));
			else if (e.getEventId() == EventManager.getEventId("gui.filled"))
				shown.add("filled");
		})), "ch.0.hp.notify", "ch.0.ui.notifications");
		Map<String, Object> program = new HashMap<String, Object>(Map.of("global.Authorization", User));
		Servlet.setMockup(url -> { // the uploader's load, as the program's hanging servlet answers it
			try {
				return new ByteArrayInputStream(Http.call(new HangingServlet(), "GET", url.substring(url.indexOf('?') + 1), null, null, program).body.toByteArray());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Map<String, Object> browser = new HashMap<String, Object>();
		assertEquals(200, Http.call(new UploadSinglePartServlet(), "GET", "id=" + id + "&triggerload=true", null, null, browser).status);
		assertEquals("One up", shown.poll(30, TimeUnit.SECONDS));
		assertEquals("filled", shown.poll(30, TimeUnit.SECONDS));
		// the display page sizes its view, then asks for the camera's download and a protocol of the gallery
		assertEquals(200, Http.call(new EventServlet(), "POST", "sId=" + id + "&eId=renditionSize&eDest=ch.0.ui.ds.1.front&eSend=sync", null, "{\"w\":300,\"h\":200,\"scale\":1}".getBytes(), browser).status);
		String camera = "requestType=WADO&contentType=image/jpeg-exif&rows=500&columns=500&disp=pg.ds.1&ch=0&download=true&name=scan&sId=";
		Http wado = Http.call(new WadoServlet(), "GET", camera + id, null, null, browser);
		assertEquals(200, wado.status);
		assertEquals("attachment; filename=\"scan.jpg\"", wado.headers.get("Content-Disposition"));
		assertEquals(500, ImageIO.read(new ByteArrayInputStream(wado.body.toByteArray())).getWidth());
		assertEquals(401, Http.call(new WadoServlet(), "GET", camera + "OTHER", null, null, browser).status);
		String show = "show=pg&sty=1.2.3.4.5.6.1&ser=" + Dicom.SeriesUID + "&hp=One%20up&sId="; // as 054 HangingUtil builds it
		assertEquals(200, Http.call(new ControlServlet(), "GET", show + id, null, null, browser).status);
		assertEquals("One up", shown.poll(30, TimeUnit.SECONDS));
		assertEquals(401, Http.call(new ControlServlet(), "GET", show + "OTHER", null, null, browser).status);
		assertEquals(401, Http.call(new ControlServlet(), "GET", "load=folder://x&sId=" + id, null, null, browser).status);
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
