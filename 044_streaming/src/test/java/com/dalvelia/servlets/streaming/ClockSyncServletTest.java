package com.dalvelia.servlets.streaming;

import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.base;
import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * /va/cmd/clocksync from the program's start: the server's times, and the time of the Perpedes
 * server as the samples of its WebSocket give it (here a sender of the test on loopback whose
 * clock runs 5 s ahead).
 */
public class ClockSyncServletTest {

	static final long Ahead = 5000;

	/** Sends one sample a frame, stamped with its clock. */
	static class Sender extends WebSocketServer {
		final AtomicInteger answers = new AtomicInteger();

		Sender() {
			super(new InetSocketAddress("127.0.0.1", 0));
		}

		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			new Thread(() -> {
				for (int i = 0; i < 12; i++) {
					String ti;
					synchronized (ScheppWebSocketClient.df) {
						ti = ScheppWebSocketClient.df.format(new Date(System.currentTimeMillis() + Ahead));
					}
					conn.send(new JSONObject().put("Sync", new JSONArray().put(0).put(0).put(0).put(i)).put("Ti", ti).toString());
					try { Thread.sleep(20); } catch (InterruptedException e) {}
				}
			}).start();
		}

		public void onMessage(WebSocket conn, String message) {
			answers.incrementAndGet();
		}

		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		public void onError(WebSocket conn, Exception ex) {
		}

		public void onStart() {
		}
	}

	static JSONObject query() throws Exception {
		String body = get("va/cmd/clocksync?cmd=query", User).body;
		return new JSONObject(body).getJSONObject("c");
	}

	/** The Perpedes web service, answering with the WebSocket port the test gives at the time. */
	static HttpServer service(IntSupplier wsPort) throws Exception {
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/PPWebService/Client", ex -> {
			byte[] answer = ("{\"Port\":[" + wsPort.getAsInt() + "],\"Session\":[3]}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		service.start();
		// the setting streaming.streamsources.schepp.url, pointed at the test's sender
		ScheppCfg.getInstance().url = "http://127.0.0.1:" + service.getAddress().getPort();
		return service;
	}

	/** Waits until the sync with Perpedes has ended (at most 20 s). */
	static void syncEnded() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (ClockSync.syncThread != null && ClockSync.syncThread.isAlive() && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	/** A sync whose WebSocket could not be opened is started again by the next query. */
	@Test
	public void syncStartsAgainAfterItsWebSocketFailed() throws Exception {
		base();
		Sender sender = new Sender();
		sender.start();
		AtomicInteger wsPort = new AtomicInteger();
		try (ServerSocket closed = new ServerSocket(0)) {
			wsPort.set(closed.getLocalPort());
		}
		HttpServer service = service(wsPort::get);
		try {
			query(); // nothing listens on the WebSocket's port
			syncEnded();
			wsPort.set(sender.getPort());
			query();
			long end = System.currentTimeMillis() + 15000;
			while (sender.answers.get() < 12 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertTrue(query().has("pp-tim"));
		} finally {
			service.stop(0);
			sender.stop();
			syncEnded();
		}
	}

	@Test
	public void answersWithServerAndPerpedesTime() throws Exception {
		base();
		Sender sender = new Sender();
		sender.start();
		HttpServer service = service(sender::getPort);
		try {
			long before = System.currentTimeMillis();
			while (sender.getPort() == 0 && System.currentTimeMillis() < before + 5000)
				Thread.sleep(20);

			// the first query starts the sync with Perpedes; its time is known after 10 samples
			JSONObject first = query();
			Date rec = ClockSyncServlet.formatter.parse(first.getString("va-rec"));
			Date res = ClockSyncServlet.formatter.parse(first.getString("va-res"));
			assertTrue(Math.abs(rec.getTime() - before) < 5000);
			assertFalse(res.before(rec));
			assertTrue(first.has("os-tim"));
			assertFalse(first.has("pp-tim"));

			while (sender.answers.get() < 12 && System.currentTimeMillis() < before + 15000)
				Thread.sleep(20);
			JSONObject second = query();
			long diff = ClockSyncServlet.formatter.parse(second.getString("pp-tim")).getTime()
					- ClockSyncServlet.formatter.parse(second.getString("va-rec")).getTime();
			assertTrue(Math.abs(diff - Ahead) < 1000, Long.toString(diff));

			assertEquals(501, get("va/cmd/clocksync?cmd=set", User).status);
			assertEquals(401, get("va/cmd/clocksync?cmd=query", null).status);
		} finally {
			service.stop(0);
			sender.stop();
		}
	}
}
