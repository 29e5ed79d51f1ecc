package com.dalvelia.data.wado;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.load;
import static com.dalvelia.data.DataTestSupport.response;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Rsp;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * WADO-URI loading from a server on loopback that knows one instance.
 */
public class WadoArchiveHandlerTest {

	protected HttpServer server;
	protected String query;
	protected String base;

	@BeforeEach
	public void serve() throws Exception {
		byte[] dcm = bytes(image("1.2.5", "1.2.5.6", "1.2.5.6.1"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/wado", ex -> {
			query = ex.getRequestURI().getQuery();
			boolean known = query.contains("objectUID=1.2.5.6.1");
			ex.getResponseHeaders().add("Content-Type", "application/dicom");
			ex.sendResponseHeaders(known ? 200 : 404, known ? dcm.length : -1);
			try (OutputStream out = ex.getResponseBody()) {
				if (known)
					out.write(dcm);
			}
		});
		server.start();
		base = "wado://127.0.0.1:" + server.getAddress().getPort() + "/wado?sty=1.2.5&ser=1.2.5.6&ins=";
	}

	@AfterEach
	public void stop() {
		server.stop(0);
	}

	@Test
	public void loadsInstance() throws Exception {
		IResultInfo res = load("wado-job", base + "1.2.5.6.1");
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		assertEquals("studyUID=1.2.5&seriesUID=1.2.5.6&objectUID=1.2.5.6.1&contentType=application/dicom&requestType=WADO", query);
		List<IInstance> insts = instances(res);
		assertEquals(1, insts.size());
		assertNotNull(insts.get(0).getPixelContainer());
	}

	/**
	 * An instance the server answers with 404 is skipped; with nothing loaded the request fails.
	 */
	@Test
	public void unknownInstanceFails() throws Exception {
		IResultInfo res = load("wado-404", base + "1.2.5.6.9");
		assertFalse(Rsp.isSuccess(response(res)));
		assertEquals("Instances not found", Rsp.getReasonTitle(response(res)));
	}
}
