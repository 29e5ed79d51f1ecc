package com.dalvelia.ihe.servlets.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.event.EventManager;
import com.dalvelia.ihe.services.Activator;
import com.dalvelia.launcher.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.service.StorageService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlets of the IHE services, started by their bundle: the source AE "ARCH" is a folder of
 * the dcm4che2 net stand-in holding one study of two images, "DEST" an AE of this process that
 * stores what it gets; PIX manager, XDS registry and repository are one peer on loopback.
 */
class IheServletsTest {

	static final String Sc = "1.2.840.10008.5.1.4.1.1.7";

	@TempDir
	static File dir;
	static Activator bundle = new Activator();
	static HttpServer ihe;
	static final List<String> stored = Collections.synchronizedList(new ArrayList<String>());
	static Device dest;

	@BeforeAll
	static void setUp() throws Exception {
		Launcher.fillRegistry();
		System.setProperty(NetworkApplicationEntity.FOLDER_PROPERTY, dir.getPath());
		File arch = new File(dir, "ARCH");
		arch.mkdir();
		for (int i = 1; i <= 2; i++) {
			DicomObject dcm = new BasicDicomObject();
			dcm.putString(Tag.SOPClassUID, VR.UI, Sc);
			dcm.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.1." + i);
			dcm.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
			dcm.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.1");
			dcm.putString(Tag.PatientID, VR.LO, "PAT-4");
			DcmConstr.putFileMetaInformation(dcm, Sc, "1.2.3.4.1." + i, UID.ExplicitVRLittleEndian);
			try (DicomOutputStream out = new DicomOutputStream(new File(arch, i + ".dcm"))) {
				out.writeDicomFile(dcm);
			}
		}
		NetworkConnection conn = new NetworkConnection();
		NetworkApplicationEntity ae = new NetworkApplicationEntity();
		ae.setAETitle("DEST");
		ae.setNetworkConnection(conn);
		ae.setTransferCapability(new TransferCapability[] {
				new TransferCapability(Sc, new String[] { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian }, "SCP") });
		ae.register(new StorageService(new String[] { Sc }) {
			protected void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid, DicomObject rsp) {
				stored.add(rq.getString(0x00001000));
			}
		});
		dest = new Device("DEST");
		dest.setNetworkApplicationEntity(ae);
		dest.setNetworkConnection(conn);
		dest.startListening(new NewThreadExecutor("DEST"));

		ihe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		answer("/pix", "application/soap+xml", Pix);
		answer("/registry", "application/soap+xml", Registry);
		answer("/repository", "multipart/related; type=\"application/xop+xml\"; boundary=\"MIMEBoundary\"; start-info=\"application/soap+xml\"",
				Repository.replace("\n", "\r\n"));
		ihe.start();

		File success = new File(dir, "success");
		new File(success, "2024-01-01/a").mkdirs();
		new File(success, "2024-01-01/b").mkdirs();
		new File(success, "2024-01-02/c").mkdirs();
		IConfig cfg = ConfigAccess.getConfig(EventManager.getInstance("ADMIN")).getConfig("ihe");
		ConfigNode tasks = new ConfigNode(cfg, "tasks", "tasks");
		tasks.putString("success", success.getPath());
		cfg.put("tasks", tasks);
		ConfigNode portal = new ConfigNode(cfg, "portal", "portal");
		String peer = "http://127.0.0.1:" + ihe.getAddress().getPort();
		portal.putString("pix", peer + "/pix");
		portal.putString("registry", peer + "/registry");
		portal.putString("repository", peer + "/repository");
		portal.putString("xdsDomain", "1.2.3.99");
		cfg.put("portal", portal);

		bundle.start(null);
	}

	static void answer(String path, String contentType, String body) {
		ihe.createContext(path, x -> {
			x.getRequestBody().readAllBytes();
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", contentType);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
	}

	@AfterAll
	static void tearDown() throws Exception {
		bundle.stop(null);
		dest.stopListening();
		ihe.stop(0);
	}

	// ---------------------------------- monitor and tasks

	@Test
	void monitorListsTheTracesOfTheServicesAndTheirTelemetry() throws Exception {
		JSONObject res = new JSONObject(Call.get(new MonitorServlet(), "cmd=poll&latestTraceId=0&pendingIds=1").text());
		assertEquals("success", res.getString("s"));
		JSONArray traces = res.getJSONArray("new");
		boolean wadomove = false;
		for (int i = 0; i < traces.length(); i++)
			wadomove |= "wadomove".equals(traces.getJSONObject(i).getString("nam")) && "STARTED".equals(traces.getJSONObject(i).optString("sta"));
		assertTrue(wadomove, traces.toString());
		assertTrue(res.getJSONObject("tel").has("cpu"));
		assertTrue(res.getJSONObject("tel").has("tSucc"));

		JSONObject info = new JSONObject(Call.get(new MonitorServlet(), "cmd=info&src=tFail").text());
		assertEquals(0, info.getJSONObject("tFail").getJSONArray("files").length());

		JSONObject unknown = new JSONObject(Call.get(new MonitorServlet(), "cmd=what").text());
		assertEquals("failed", unknown.getString("s"));
		assertEquals("Command \"what\" not available.", unknown.getString("r"));
	}

	/**
	 * The panels of the monitor page: the trace log's share, the open DICOM associations, the
	 * services running and storing.
	 */
	@Test
	void monitorShowsTheOpenAssociationsAndTheServicesRunning() throws Exception {
		JSONObject status = new JSONObject(Call.get(new MonitorServlet(), "cmd=status").text());
		assertEquals(0, status.getInt("new"), status.toString());
		assertEquals(0, status.getInt("sto"));
		assertTrue(status.getDouble("log") > 0);

		NetworkApplicationEntity local = new NetworkApplicationEntity(), arch = new NetworkApplicationEntity();
		local.setAETitle("MON");
		arch.setAETitle("ARCH");
		Association as = local.connect(arch, new NewThreadExecutor("mon"));
		JSONObject info = new JSONObject(Call.get(new MonitorServlet(), "cmd=info&src=ass").text());
		JSONObject open = info.getJSONObject("ass").getJSONArray("open").getJSONObject(0);
		assertEquals("MON", open.getString("cin"), info.toString());
		assertEquals("ARCH", open.getString("ced"));
		as.release(false);
		assertEquals(0, new JSONObject(Call.get(new MonitorServlet(), "cmd=status").text()).getInt("ass"));
	}

	@Test
	void tasksCountsTheSuccessesOfTheDaysFromUntilTo() throws Exception {
		JSONObject res = new JSONObject(Call.get(new TasksServlet(), "cmd=countSuccess&from=2024-01-01&to=2024-01-03").text());
		assertEquals(3, res.getLong("count"), res.toString());
		assertEquals(2, new JSONObject(Call.get(new TasksServlet(), "cmd=countSuccess&from=2024-01-01&to=2024-01-02").text()).getLong("count"));

		JSONObject backwards = new JSONObject(Call.get(new TasksServlet(), "cmd=countSuccess&from=2024-01-03&to=2024-01-01").text());
		assertEquals("failed", backwards.getString("s"));
		assertTrue(backwards.getString("r").startsWith("Invalid Range"));
	}

	// ---------------------------------- WADO move

	@Test
	void studyIsMovedToTheDestination() throws Exception {
		stored.clear();
		JSONObject res = new JSONObject(Call.get(new WadoMoveServlet(), "qrLevel=STUDY&calledAet=ARCH&moveDst=DEST&uuids=1.2.3.4").text());
		assertEquals("success", res.getString("s"), res.toString());
		assertEquals(2, res.getJSONObject("c").getInt("completed"));
		assertEquals(2, stored.size());
	}

	@Test
	void moveWithFeedbackReportsItsProgress() throws Exception {
		stored.clear();
		JSONObject task = new JSONObject(Call.get(new WadoMoveServlet(),
				"qrLevel=SERIES&calledAet=ARCH&moveDst=DEST&uuids=1.2.3.4.1&feedback=true&moveUid=mv-1").text());
		assertEquals("mv-1", task.getString("fbId"), task.toString());
		JSONObject fb = null;
		for (int i = 0; i < 100; i++) {
			fb = new JSONObject(Call.get(new WadoMoveFeedbackServlet(), "fbId=mv-1").text());
			if (!"pending".equals(fb.getString("status")) && !"running".equals(fb.getString("status")))
				break;
			Thread.sleep(50);
		}
		assertEquals("success", fb.getString("status"), fb.toString());
		assertEquals(2, fb.getInt("completed"));
		assertEquals(1, fb.getInt("done"));
		assertEquals(404, Call.get(new WadoMoveFeedbackServlet(), "fbId=mv-0").status);
	}

	@Test
	void moveToAnUnknownDestinationFailsPerUid() throws Exception {
		JSONObject res = new JSONObject(Call.get(new WadoMoveServlet(), "qrLevel=STUDY&calledAet=ARCH&moveDst=NOBODY&uuids=1.2.3.4").text());
		assertEquals("failed", res.getString("s"));
		assertEquals("A801", res.getString("ecd"));
		assertEquals("Move destination unknown: NOBODY", res.getJSONObject("ext").getString("1.2.3.4"));

		JSONObject missing = new JSONObject(Call.get(new WadoMoveServlet(), "qrLevel=STUDY&calledAet=ARCH&uuids=1.2.3.4").text());
		assertEquals("Parameter moveDst is missing or empty", missing.getString("r"));
	}

	// ---------------------------------- portal

	@Test
	void portalListsTheIdsOfThePatientAndTheSoapOfTheQuery() throws Exception {
		JSONObject res = new JSONObject(Call.get(new PortalServlet(), "cmd=pixQuery&patId=P-1&domainId=1.2.3.1").text());
		assertTrue(res.getBoolean("ok"), res.toString());
		JSONArray ids = res.getJSONArray("results");
		assertEquals(2, ids.length());
		assertEquals("P-1", ids.getJSONObject(0).getString("id"));
		assertFalse(ids.getJSONObject(0).getBoolean("isXds"));
		assertEquals("1.2.3.99", ids.getJSONObject(1).getJSONObject("domain").getString("id"));
		assertTrue(ids.getJSONObject(1).getBoolean("isXds"));

		Call soap = Call.get(new PortalServlet(), res.getString("soapReqUrl").substring(1));
		assertEquals("text/xml", soap.contentType);
		assertTrue(soap.text().contains("extension=\"P-1\""), soap.text());

		JSONObject xds = new JSONObject(Call.get(new PortalServlet(), "cmd=pixQuery&patId=P-1&domainId=1.2.3.1&filterByXdsDomainId=true").text());
		assertEquals(1, xds.getJSONArray("results").length());
	}

	@Test
	void portalListsTheDocumentsOfThePatientAndDownloadsThem() throws Exception {
		JSONObject res = new JSONObject(Call.get(new PortalServlet(), "cmd=xdsQuery&patId=X-1&domainId=1.2.3.99").text());
		assertTrue(res.getBoolean("ok"), res.toString());
		JSONObject doc = res.getJSONArray("results").getJSONObject(0);
		assertEquals("PDF", doc.getString("type"));
		assertEquals("Report", doc.getString("title"));
		assertEquals("Approved", doc.getString("status"));
		assertEquals("1.2.3.4", doc.getString("styInstUid"));
		assertEquals("urn:ihe:rad:PDF", doc.getString("fmtCode"));
		assertEquals("1.2.3.8", doc.getString("docUid"));
		assertEquals("1.2.3.7", doc.getString("repUid"));
		assertTrue(doc.has("soapUrl"));

		JSONObject dl = new JSONObject(Call.call(new PortalServlet(), "POST", null, "{\"cmd\":\"xdsDownload\",\"docIds\":\"1.2.3.8\",\"repIds\":\"1.2.3.7\"}").text());
		assertTrue(dl.getBoolean("ok"), dl.toString());
		Call zip = Call.get(new PortalServlet(), dl.getString("url").substring(1));
		assertEquals("application/zip", zip.contentType);
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body.toByteArray()))) {
			assertEquals("1.2.3.8", in.getNextEntry().getName());
			assertEquals("%PDF-1.4 report", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// read once: gone
		assertEquals(404, Call.get(new PortalServlet(), dl.getString("url").substring(1)).status);
	}

	@Test
	void portalWithoutCommandSaysSo() throws Exception {
		JSONObject res = new JSONObject(Call.get(new PortalServlet(), null).text());
		assertFalse(res.getBoolean("ok"));
		assertEquals("Missing cmd", res.getString("error"));
	}

	static final String Pix = """
			<soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope"><soap:Body>
			<PRPA_IN201310UV02 xmlns="urn:hl7-org:v3" ITSVersion="XML_1.0">
			 <acknowledgement><typeCode code="AA"/></acknowledgement>
			 <controlActProcess classCode="CACT" moodCode="EVN"><subject typeCode="SUBJ"><registrationEvent classCode="REG" moodCode="EVN">
			  <subject1 typeCode="SBJ"><patient classCode="PAT">
			   <id root="1.2.3.1" extension="P-1" assigningAuthorityName="HOSP"/>
			   <id root="1.2.3.99" extension="X-1" assigningAuthorityName="XDS"/>
			   <statusCode code="active"/>
			   <providerOrganization><id root="1.2.3.5"/></providerOrganization>
			  </patient></subject1>
			 </registrationEvent></subject></controlActProcess>
			</PRPA_IN201310UV02></soap:Body></soap:Envelope>""";

	static final String Registry = """
			<soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope"><soap:Body>
			<query:AdhocQueryResponse xmlns:query="urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0" xmlns:rim="urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0"
			  status="urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success"><rim:RegistryObjectList>
			 <rim:ExtrinsicObject id="urn:uuid:d1" mimeType="application/pdf" status="urn:oasis:names:tc:ebxml-regrep:StatusType:Approved">
			  <rim:Slot name="creationTime"><rim:ValueList><rim:Value>20240305</rim:Value></rim:ValueList></rim:Slot>
			  <rim:Slot name="repositoryUniqueId"><rim:ValueList><rim:Value>1.2.3.7</rim:Value></rim:ValueList></rim:Slot>
			  <rim:Slot name="urn:ihe:iti:xds:2013:referenceIdList"><rim:ValueList>
			   <rim:Value>1.2.3.4^^^^urn:ihe:iti:xds:2016:studyInstanceUID</rim:Value></rim:ValueList></rim:Slot>
			  <rim:Name><rim:LocalizedString value="Report"/></rim:Name>
			  <rim:VersionInfo versionName="1"/>
			  <rim:Classification classificationScheme="urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d" nodeRepresentation="urn:ihe:rad:PDF">
			   <rim:Slot name="codingScheme"><rim:ValueList><rim:Value>1.3.6.1.4.1.19376.1.2.3</rim:Value></rim:ValueList></rim:Slot>
			   <rim:Name><rim:LocalizedString value="PDF"/></rim:Name>
			  </rim:Classification>
			  <rim:ExternalIdentifier identificationScheme="urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab" value="1.2.3.8"/>
			 </rim:ExtrinsicObject>
			</rim:RegistryObjectList></query:AdhocQueryResponse></soap:Body></soap:Envelope>""";

	static final String Repository = """
			--MIMEBoundary
			Content-Type: application/xop+xml; charset=UTF-8; type="application/soap+xml"
			Content-ID: <root.message@peer>

			<soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope"><soap:Body>
			<xdsb:RetrieveDocumentSetResponse xmlns:xdsb="urn:ihe:iti:xds-b:2007"><xdsb:DocumentResponse>
			 <xdsb:RepositoryUniqueId>1.2.3.7</xdsb:RepositoryUniqueId><xdsb:DocumentUniqueId>1.2.3.8</xdsb:DocumentUniqueId>
			 <xdsb:mimeType>application/pdf</xdsb:mimeType>
			 <xdsb:Document><xop:Include xmlns:xop="http://www.w3.org/2004/08/xop/include" href="cid:doc1%40peer"/></xdsb:Document>
			</xdsb:DocumentResponse></xdsb:RetrieveDocumentSetResponse></soap:Body></soap:Envelope>
			--MIMEBoundary
			Content-Type: application/pdf
			Content-ID: <doc1@peer>

			%PDF-1.4 report
			--MIMEBoundary--
			""";
}
