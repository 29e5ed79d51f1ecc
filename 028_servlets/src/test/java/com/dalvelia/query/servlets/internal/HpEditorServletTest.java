package com.dalvelia.query.servlets.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.utils.access.APIKey;
import com.dalvelia.web.common.AppComm;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.junit.jupiter.api.Test;

/**
 * "Activate" of the HP editor hands the protocol as a DICOM file to the viewer's hanging servlet on
 * the HTTP port this server publishes (jboss.ws:service=ServerConfig), with the program's key.
 */
public class HpEditorServletTest {

	@Test
	public void activatedProtocolGoesToThisServersPort() throws Exception {
		Launcher.fillRegistry();
		AtomicReference<String> query = new AtomicReference<>();
		AtomicReference<String> key = new AtomicReference<>();
		AtomicReference<byte[]> file = new AtomicReference<>();
		HttpServer viewer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		viewer.createContext("/va/cmd/hanging", ex -> {
			query.set(ex.getRequestURI().getQuery());
			key.set(ex.getRequestHeaders().getFirst("api.key"));
			file.set(ex.getRequestBody().readAllBytes());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		viewer.start();
		int port = viewer.getAddress().getPort();
		ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(
				(Launcher.ServerConfigMBean) () -> port, Launcher.ServerConfigMBean.class),
				new ObjectName("jboss.ws:service=ServerConfig"));
		try {
			byte[] hp = "{\"00720002\":{\"vr\":\"LO\",\"Value\":[\"My HP\"]}}".getBytes(StandardCharsets.UTF_8);
			ServletCall call = new ServletCall(null, "cmd=store", "text/plain", hp, "hpeditor");
			new HpEditorServlet().doPost(call.req, call.resp);
			assertEquals(200, call.status);
			assertEquals("cmd=store", query.get());
			assertEquals(APIKey.getAPIKey(AppComm.getInstance().getBaseLocation()), key.get());
			try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(file.get()))) {
				assertEquals("My HP", in.readDicomObject().getString(Tag.HangingProtocolName));
			}
		} finally {
			viewer.stop(0);
		}
	}
}
