package com.dalvelia.data.xds;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.load;
import static com.dalvelia.data.DataTestSupport.response;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Rsp;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * XDS-I.b retrieves (RAD-69 and ITI-43) from a SOAP endpoint on loopback, which answers with a
 * multipart of the SOAP response and the DICOM document.
 */
public class XdsLoadingTest {

	protected static final String Boundary = "MIMEBoundary_test";

	protected HttpServer server;
	protected String url;
	protected String request;
	/** The RegistryResponse the endpoint puts into its SOAP part. */
	protected String registryResponse = "<rs:RegistryResponse status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"/>";

	@BeforeEach
	public void serve() throws Exception {
		byte[] dcm = bytes(image("1.2.7", "1.2.7.8", "1.2.7.8.1"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/xds", ex -> {
			request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.writeBytes(("--" + Boundary + "\r\n"
					+ "Content-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\n"
					+ "Content-ID: <root>\r\n\r\n"
					+ "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"><s:Body>\r\n"
					+ registryResponse + "\r\n"
					+ "</s:Body></s:Envelope>\r\n"
					+ "--" + Boundary + "\r\n"
					+ "Content-Type: application/dicom\r\n"
					+ "Content-ID: <doc1>\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.writeBytes(dcm);
			body.writeBytes(("\r\n--" + Boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			ex.getResponseHeaders().add("Content-Type", "multipart/related; type=\"application/xop+xml\"; boundary=\""
					+ Boundary + "\"; start=\"<root>\"; start-info=\"application/soap+xml\"");
			ex.sendResponseHeaders(200, body.size());
			try (OutputStream out = ex.getResponseBody()) {
				body.writeTo(out);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/xds";
	}

	@AfterEach
	public void stop() {
		server.stop(0);
	}

	@Test
	public void loadsStudyByRad69() throws Exception {
		IResultInfo res = load("rad69-job", "rad69:" + url + "?sty=1.2.7&ser=1.2.7.8&ins=1.2.7.8.1&rep=1.2.9");
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		assertTrue(request.contains("<iherad:StudyRequest studyInstanceUID=\"1.2.7\">"), request);
		assertTrue(request.contains("<ihe:RepositoryUniqueId>1.2.9</ihe:RepositoryUniqueId>"), request);
		List<IInstance> insts = instances(res);
		assertEquals(1, insts.size());
		assertEquals("1.2.7.8.1", insts.get(0).getDicomObject().getString(0x00080018));
		assertNotNull(insts.get(0).getPixelContainer());
	}

	@Test
	public void loadsDocumentByXdsi() throws Exception {
		IResultInfo res = load("xdsi-job", "xdsi:" + url + "?rUid=1.2.9&dUid=1.2.7.8.1");
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		assertTrue(request.contains("<ihe:DocumentUniqueId>1.2.7.8.1</ihe:DocumentUniqueId>"), request);
		assertEquals(1, instances(res).size());
	}

	/**
	 * A RegistryError in the SOAP part fails the load with the error's context.
	 */
	@Test
	public void registryErrorFails() throws Exception {
		registryResponse = "<RegistryResponse xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\" status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\">"
				+ "<RegistryErrorList><RegistryError errorCode=\"XDSDocumentUniqueIdError\" codeContext=\"Document 1.2.7.8.1 not found\" severity=\"Error\"/></RegistryErrorList></RegistryResponse>";
		IResultInfo res = load("xdsi-error", "xdsi:" + url + "?rUid=1.2.9&dUid=1.2.7.8.1");
		assertEquals("XDS Repository Error", Rsp.getReasonTitle(response(res)));
		assertTrue(response(res).toString().contains("Document 1.2.7.8.1 not found"));
	}
}
