package com.dalvelia.data.wado;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.response;
import static com.dalvelia.data.DataTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Rsp;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * WADO-RS loading from a server on loopback that answers each instance URL with its instance.
 */
public class WadoRsArchiveHandlerTest {

	protected HttpServer server;
	protected String base;

	@BeforeEach
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rs", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] dcm = bytes(image("1.2.5", "1.2.5.6", path.substring(path.lastIndexOf('/') + 1)));
			byte[] head = "--B\r\nContent-Type: application/dicom\r\n\r\n".getBytes();
			byte[] tail = "\r\n--B--\r\n".getBytes();
			ex.getResponseHeaders().add("Content-Type", "multipart/related; type=\"application/dicom\"; boundary=B");
			ex.sendResponseHeaders(200, head.length + dcm.length + tail.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(head);
				out.write(dcm);
				out.write(tail);
			}
		});
		server.start();
		base = "wado-rs:http://127.0.0.1:" + server.getAddress().getPort() + "/rs/studies/1.2.5/series/1.2.5.6/instances/";
	}

	@AfterEach
	public void stop() {
		server.stop(0);
	}

	/**
	 * The original of the second instance of a series is fetched again from the series location.
	 */
	@Test
	public void originalOfSecondInstanceIsThatInstance() throws Exception {
		List<String> reqs = new ArrayList<String>();
		reqs.add(base + "1.2.5.6.1&sty=1.2.5&ser=1.2.5.6&ins=1.2.5.6.1");
		reqs.add(base + "1.2.5.6.2&sty=1.2.5&ser=1.2.5.6&ins=1.2.5.6.2");
		IResultInfo res = send("wado-rs-job", "loadLightweight", reqs);
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		IInstance second = instances(res).get(1);
		assertEquals("1.2.5.6.2", second.getDicomObject().getString(Tag.SOPInstanceUID));

		DicomObject orig = (DicomObject) send("wado-rs-job", "loadOriginal", second).get("lrqh");
		assertEquals("1.2.5.6.2", orig.getString(Tag.SOPInstanceUID));
	}
}
