package com.dalvelia.web.updater.internal.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The device registry probes the local server (port from the server's MBean) and answers from
 * the devices that replied: here the archive and the query device of a server on loopback.
 */
public class DevicesRegistryTest {

	HttpServer server;
	ObjectName binding;
	Map<String, String> files = new ConcurrentHashMap<String, String>();

	@BeforeEach
	void start() throws Exception {
		files.put("/dcm4chee-arc/monitor/associations", "[{\"callingAET\":\"MOD\"}]");
		files.put("/dcm4chee-arc/aets", "[{\"dicomAETitle\":\"ARC\"}]");
		files.put("/dcm4chee-arc/aets/ARC/statistics/report",
				"{\"oldestSeries\":\"2020-01-01T00:00:00Z\",\"maxBytesPerHour\":1000,\"reportDate\":\"2020-02-01T00:00:00Z\"}");
		files.put("/dcm/cmd/telemetry", "{\"queries\":3}");

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = files.get(ex.getRequestURI().getPath());
			byte[] b = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? b.length : -1);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		server.start();

		// The bound HTTP port as the application server publishes it.
		final int port = server.getAddress().getPort();
		binding = new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=http");
		ManagementFactory.getPlatformMBeanServer().registerMBean(new DynamicMBean() {
			public Object getAttribute(String name) throws AttributeNotFoundException {
				if (!"boundPort".equals(name)) throw new AttributeNotFoundException(name);
				return port;
			}
			public void setAttribute(Attribute attribute) {}
			public AttributeList getAttributes(String[] names) { return new AttributeList(); }
			public AttributeList setAttributes(AttributeList attributes) { return attributes; }
			public Object invoke(String action, Object[] params, String[] signature) { return null; }
			public MBeanInfo getMBeanInfo() { return new MBeanInfo(getClass().getName(), "", null, null, null, null); }
		}, binding);
	}

	@AfterEach
	void stop() throws Exception {
		server.stop(0);
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(binding);
	}

	@Test
	void answersFromArchiveAndQuery() {
		DevicesRegistry reg = DevicesRegistry.getInstance();

		JSONObject tel = reg.getTelemetry();
		assertEquals("suc", tel.getJSONObject("arc").getString("sta"));
		assertEquals("MOD", tel.getJSONObject("arc").getJSONObject("res").getJSONArray("assocs").getJSONObject(0).getString("callingAET"));
		assertEquals(3, tel.getJSONObject("qry").getJSONObject("res").getInt("queries"));
		// devices that did not answer the probe are left out
		assertFalse(tel.has("vie"));
		assertFalse(tel.has("pxy"));

		JSONObject sta = reg.getStatistics();
		assertEquals(1000, sta.getJSONObject("arc").getJSONObject("res").getJSONObject("stats").getJSONObject("ARC").getLong("maxBytesPerHour"));

		// a reply that is no JSON array is reported as error of that device only
		files.put("/dcm4chee-arc/monitor/associations", "{broken");
		tel = reg.getTelemetry();
		assertEquals("err", tel.getJSONObject("arc").getString("sta"));
		assertEquals("suc", tel.getJSONObject("qry").getString("sta"));
	}
}
