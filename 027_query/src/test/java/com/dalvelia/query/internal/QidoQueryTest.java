package com.dalvelia.query.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A QIDO request forwarded to the QIDO service of the one data node it names: the node's name
 * (aets) is taken out, every other search parameter goes along.
 */
public class QidoQueryTest {

	@Test
	public void searchParametersBehindTheNodeNameAreForwarded() throws Exception {
		String[] received = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/qido", exchange -> {
			received[0] = exchange.getRequestURI().getRawQuery();
			byte[] body = "[]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			DataNode node = new DataNode("Q", "AE_Q", "127.0.0.1", 11114, null, null, null,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/qido");
			Map<String, String> params = new HashMap<>();
			params.put("origQidoReq", "/studies?aets=Q&PatientID=P1&StudyDate=20200315");
			new QidoQuery().query(params, Collections.singletonList(node));
			assertEquals("PatientID=P1&StudyDate=20200315&includefield=all", received[0]);
		} finally {
			server.stop(0);
		}
	}
}
