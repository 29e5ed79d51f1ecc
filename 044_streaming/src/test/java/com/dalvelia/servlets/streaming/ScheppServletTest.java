package com.dalvelia.servlets.streaming;

import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.base;
import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Perpedes connector over /va/cmd/schepp from the program's start: the receiver asks the
 * Perpedes web service (here a small sender of the test on loopback) for its WebSocket, records
 * the samples it streams and stores the recording into the data node ARCHIVE at the end.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class ScheppServletTest {

	static File archive;
	static HttpServer service;
	static Sender sender;
	static String perpedes;

	/** The WebSocket of the Perpedes server: sends the frames once a client connects. */
	static class Sender extends WebSocketServer {
		final List<String> frames = new CopyOnWriteArrayList<String>();
		final List<String> answers = new CopyOnWriteArrayList<String>();

		Sender(int port) {
			super(new InetSocketAddress("127.0.0.1", port));
		}

		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			new Thread(() -> {
				for (String frame : frames) {
					try { Thread.sleep(50); } catch (InterruptedException e) {}
					conn.send(frame);
				}
			}).start();
		}

		public void onMessage(WebSocket conn, String message) {
			answers.add(message);
		}

		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		public void onError(WebSocket conn, Exception ex) {
		}

		public void onStart() {
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		File aes = Files.createTempDirectory("aes").toFile();
		archive = new File(aes, "ARCHIVE");
		archive.mkdir();
		System.setProperty(NetworkApplicationEntity.FOLDER_PROPERTY, aes.getPath());
		base();

		int wsPort = freePort();
		sender = new Sender(wsPort);
		sender.setReuseAddr(true);
		sender.start();
		service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/PPWebService/Client", ex -> {
			byte[] answer = ("{\"Port\":[" + wsPort + "],\"Session\":[7]}\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		service.start();
		perpedes = "shost=127.0.0.1&sport=" + service.getAddress().getPort();
	}

	@AfterAll
	static void tearDown() throws Exception {
		sender.stop();
		service.stop(0);
	}

	/** One sample line as Perpedes sends it; speed in Sp2[2], the step count in Tr[2]. */
	static String sample(int packageId, double speed, int steps) {
		JSONArray sens = new JSONArray();
		for (int i = 0; i < 24; i++)
			sens.put(0);
		JSONArray fp = new JSONArray();
		for (int i = 0; i < 11; i++)
			fp.put(0);
		return new JSONObject()
				.put("Sync", new JSONArray().put(0).put(0).put(0).put(packageId))
				.put("Sys", new JSONArray().put(0).put(1).put(0))
				.put("Mov", 1)
				.put("Sp2", new JSONArray().put(0).put(0).put(speed).put(0).put(0).put(0).put(0).put(0))
				.put("Tr", new JSONArray().put(0).put(0).put(steps))
				.put("Sens", sens)
				.put("FP", fp)
				.put("Ti", "12/12/26 10:00:0" + packageId + ".000")
				.toString();
	}

	static JSONObject schepp(String query) throws Exception {
		return new JSONObject(get("va/cmd/schepp?" + query, User).body);
	}

	@Test
	public void configNamesTheStationsAndProtocolsOfTheGaitPages() throws Exception {
		JSONObject cfg = schepp("cmd=config").getJSONObject("c");
		assertEquals("PERPEDES", cfg.getJSONArray("stations").getJSONObject(0).getString("aet"));
		assertEquals(3, cfg.getJSONArray("protocols").getString(0).split("\\^").length);
	}

	@Test
	public void samplesAreRecordedAndStoredAsWaveform() throws Exception {
		sender.frames.add(sample(1, 0, 0)); // the first frame only sets the package ids going
		sender.frames.add(sample(2, 1.5, 1));
		sender.frames.add(sample(3, 1.6, 2) + "\n{not a sample\n" + sample(4, 1.7, 3));
		sender.frames.add(sample(5, 1.8, 4));
		sender.frames.add(sample(6, 1.9, 5));

		JSONObject started = schepp("cmd=start&sId=pp1&patientID=PP1&chunk=1&rate=100&" + perpedes);
		assertEquals("success", started.getString("s"), started.toString());
		assertEquals("PP1", started.getJSONObject("c").getJSONObject("pat").getJSONObject("00100020").getJSONArray("Value").getString(0));
		assertEquals("pp1", new JSONObject(get("va/cmd/streamingportal?first=true", User).body).getString("sId"));

		// each frame is answered with the ids of its packages, the malformed line dropped
		long end = System.currentTimeMillis() + 10000;
		while (sender.answers.size() < 5 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("{\"Mov\":[0],\"Spd\":[0],\"Session\":[7],\"RID\":[3,4]}", sender.answers.get(2));
		// the count goes up as a sample is taken on, so at 4 the first four are recorded
		while (schepp("cmd=status&sId=pp1").getJSONObject("c").getInt("sams") < 4 && System.currentTimeMillis() < end)
			Thread.sleep(50);

		assertEquals("success", schepp("cmd=end&sId=pp1&store=true").getString("s"));
		assertTrue(new JSONObject(get("va/cmd/streamingportal?first=true", User).body).isNull("sId"));

		DicomObject dcm = null;
		for (File f : archive.listFiles()) {
			try (DicomInputStream in = new DicomInputStream(f)) {
				DicomObject d = in.readDicomObject();
				if (d.contains(Tag.WaveformSequence))
					dcm = d;
			}
		}
		assertEquals("PP1", dcm.getString(Tag.PatientID));
		DicomObject mux = dcm.get(Tag.WaveformSequence).getDicomObject(0);
		assertTrue(mux.getInt(Tag.NumberOfWaveformSamples) >= 4);
		assertEquals(10, mux.getInt(0x003A001A)); // sampling frequency: 100 ms a sample
		// "Speed" (channel 6, sensitivity 0.01) and "Step-Count" (channel 13, sensitivity 1)
		byte[] data = mux.getBytes(Tag.WaveformData);
		int stride = 51 * 2;
		assertEquals(150, (short) ((data[5 * 2] & 0xff) | (data[5 * 2 + 1] << 8)));
		assertEquals(180, (short) ((data[3 * stride + 5 * 2] & 0xff) | (data[3 * stride + 5 * 2 + 1] << 8)));
		assertEquals(4, (short) ((data[3 * stride + 12 * 2] & 0xff) | (data[3 * stride + 12 * 2 + 1] << 8)));
	}

	@Test
	public void startFailsWhenPerpedesIsUnreachable() throws Exception {
		JSONObject res = schepp("cmd=start&sId=pp2&patientID=PP2&shost=127.0.0.1&sport=" + freePort());
		assertEquals("failed", res.getString("s"));
		assertTrue(res.getString("r").contains("refused"), res.toString());
		// a start that could not reach Perpedes ends its recording, so the session can start again
		JSONObject started = schepp("cmd=start&sId=pp2&patientID=PP2&" + perpedes);
		assertEquals("success", started.getString("s"), started.toString());
		assertEquals("success", schepp("cmd=end&sId=pp2").getString("s"));

		assertEquals("failed", schepp("cmd=start&sId=pp3&rate=1000&" + perpedes).getString("s"));
		assertEquals("Session id missing.", schepp("cmd=status").getString("r"));
	}
}
