package com.dalvelia.servlets.streaming;

import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.data.DataTestSupport.write;
import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.base;
import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvelia.servlets.TestServer;
import com.dalvelia.servlets.TestServer.Reply;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Text;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The g.tec connector's multi-part stream posted to /va/cmd/streaming from the program's start:
 * recorded, and at its end stored as a DICOM waveform into the data node ARCHIVE (cfg.xml
 * streaming.export), whose remote AE is a folder of the net stand-in.
 */
public class StreamingServletTest {

	static final String Boundary = "frame-boundary";

	static File archive;

	@BeforeAll
	static void setUp() throws Exception {
		File aes = Files.createTempDirectory("aes").toFile();
		archive = new File(aes, "ARCHIVE");
		archive.mkdir();
		System.setProperty(NetworkApplicationEntity.FOLDER_PROPERTY, aes.getPath());
		base();
	}

	/** The header part: an EMG of two channels at 1000 Hz as DICOM JSON. */
	static String header(String patId) {
		JSONArray chans = new JSONArray();
		for (String label : new String[] { "TAL", "TAR" })
			chans.put(new JSONObject()
					.put("003A0203", value("SH", label))
					.put("003A0210", value("DS", 1))
					.put("003A021A", value("US", 16)));
		JSONObject mux = new JSONObject()
				.put("003A0020", value("SH", "EMG"))
				.put("003A001A", value("DS", 1000))
				.put("003A0200", value("SQ", chans));
		return new JSONObject()
				.put("00080016", value("UI", "1.2.840.10008.5.1.4.1.1.9.7.2"))
				.put("00100020", value("LO", patId))
				.put("54000100", value("SQ", new JSONArray().put(mux)))
				.toString();
	}

	static JSONObject value(String vr, Object val) {
		return new JSONObject().put("vr", vr).put("Value", val instanceof JSONArray ? val : new JSONArray().put(val));
	}

	static void part(ByteArrayOutputStream out, String type, String headers, byte[] content) throws Exception {
		out.write(("--" + Boundary + "\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(content);
		out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
	}

	/** Posts the stream as the connector does: multi-part body, boundary quoted in the type. */
	static Reply post(String sId, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base() + "va/cmd/streaming?sId=" + sId).openConnection();
		con.setRequestProperty("Authorization", User);
		con.setRequestProperty("Content-Type", "multipart/mixed; boundary=\"" + Boundary + "\"");
		con.setDoOutput(true);
		con.setChunkedStreamingMode(64);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		Reply reply = new Reply();
		reply.status = con.getResponseCode();
		try (InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream()) {
			reply.body = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
		}
		return reply;
	}

	/** The recording of the patient the archive holds, null when there is none. */
	static DicomObject stored(String patId) throws Exception {
		for (File f : archive.listFiles()) {
			try (DicomInputStream in = new DicomInputStream(f)) {
				DicomObject dcm = in.readDicomObject();
				if (patId.equals(dcm.getString(Tag.PatientID)))
					return dcm;
			}
		}
		return null;
	}

	@Test
	public void streamIsRecordedAndStoredAsWaveform() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "text/plain", "", header("GTEC1").getBytes(StandardCharsets.UTF_8));
		// channel blocks back to back: TAL 1,2,3 then TAR 10,20,30 (16 bit little endian)
		part(body, "application/octet-stream", "Channels: TAL,TAR\r\nSamples: 3,3\r\n", new byte[] { 1, 0, 2, 0, 3, 0, 10, 0, 20, 0, 30, 0 });
		part(body, "application/octet-stream", "Channels: TAL,TAR\r\nSamples: 1,1\r\n", new byte[] { 4, 0, 40, 0 });
		body.write(("--" + Boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));

		Reply reply = post("gtec1", body.toByteArray());
		assertEquals(200, reply.status, reply.body);

		DicomObject dcm = stored("GTEC1");
		DicomObject mux = dcm.get(Tag.WaveformSequence).getDicomObject(0);
		assertEquals(4, mux.getInt(Tag.NumberOfWaveformSamples));
		assertArrayEquals(new byte[] { 1, 0, 10, 0, 2, 0, 20, 0, 3, 0, 30, 0, 4, 0, 40, 0 }, mux.getBytes(Tag.WaveformData));
		// the default code of the muscle and the units of a channel with sensitivity
		DicomObject tal = mux.get(Tag.ChannelDefinitionSequence).getDicomObject(0);
		assertEquals("Musculus tibialis anterior, left", tal.get(Tag.ChannelSourceSequence).getDicomObject(0).getString(Tag.CodeMeaning));

		JSONObject listed = new JSONObject(get("va/cmd/streaming?query=study&PatientID=GTEC1", User).body);
		assertEquals("success", listed.getString("s"), listed.toString());
		assertEquals(dcm.getString(Tag.StudyInstanceUID), listed.getJSONArray("c").getJSONObject(0).getJSONObject("0020000D").getJSONArray("Value").getString(0));
	}

	/**
	 * A seizure posted to the marker servlet while an EEG streams is kept by the session's processing
	 * of the recording and, at the stream's end, stored into the archive as its report (cfg.xml
	 * renderer.encevis.export).
	 */
	@Test
	public void markerPostedDuringAnEegStreamIsStoredWithTheRecording() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base() + "va/cmd/streaming?sId=gtecm").openConnection();
		con.setRequestProperty("Authorization", User);
		con.setRequestProperty("Content-Type", "multipart/mixed; boundary=\"" + Boundary + "\"");
		con.setDoOutput(true);
		con.setChunkedStreamingMode(64);
		OutputStream out = con.getOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "text/plain", "", new JSONObject(header("GTECM")).put("00080060", value("CS", "EEG")).toString().getBytes(StandardCharsets.UTF_8));
		part(body, "application/octet-stream", "Channels: TAL,TAR\r\nSamples: 2,2\r\n", new byte[] { 1, 0, 2, 0, 10, 0, 20, 0 });
		out.write(body.toByteArray());
		out.flush();
		long now = System.currentTimeMillis();
		JSONObject stored = new JSONObject();
		for (int i = 0; i < 100 && !stored.has("result"); i++, Thread.sleep(100))
			stored = new JSONObject(TestServer.request("va/cmd/marker?sId=gtecm&cmd=store", User, "{\"id\":-1,\"b\":" + now + ",\"e\":" + (now + 1000) + ",\"t\":[8],\"c\":\"while streaming\"}").body);
		out.write(("--" + Boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		out.close();
		assertEquals(200, con.getResponseCode());

		String comment = null;
		for (int i = 0; i < 100 && comment == null; i++, Thread.sleep(100))
			for (File f : archive.listFiles()) {
				try (DicomInputStream in = new DicomInputStream(f)) {
					DicomObject dcm = in.readDicomObject();
					if ("GTECM".equals(dcm.getString(Tag.PatientID)) && "SR".equals(dcm.getString(Tag.Modality)))
						comment = new Root(dcm).getChild("111017").getChild("100003").getChild(0).<Text>getChild("100054").getText();
				}
			}
		assertEquals("while streaming", comment);
	}

	/** Of a patient's studies the latest is picked; a study without a date counts as older. */
	@Test
	public void latestStudyOfThePatientIsFound() throws Exception {
		DicomObject dated = image("1.2.5.1", "1.2.5.1.1", "1.2.5.1.1.1");
		dated.putString(Tag.PatientID, VR.LO, "LATEST1");
		dated.putString(Tag.StudyDate, VR.DA, "20240102");
		DicomObject undated = image("1.2.5.2", "1.2.5.2.1", "1.2.5.2.1.1");
		undated.putString(Tag.PatientID, VR.LO, "LATEST1");
		write(new File(archive, "dated.dcm"), dated);
		write(new File(archive, "undated.dcm"), undated);

		JSONObject found = new JSONObject(get("va/cmd/streaming?query=patsty&PatientID=LATEST1", User).body);
		assertEquals("success", found.getString("s"), found.toString());
		assertEquals("1.2.5.1", found.getJSONArray("c").getJSONObject(0).getJSONObject("0020000D").getJSONArray("Value").getString(0));
	}

	/**
	 * A part without Content-Length ends the request with an error; the stream is not ended, so
	 * nothing is stored. Without the boundary in the content type nothing is read at all.
	 */
	@Test
	public void malformedFrameEndsTheRequest() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "text/plain", "", header("GTEC2").getBytes(StandardCharsets.UTF_8));
		body.write(("--" + Boundary + "\r\nContent-Type: application/octet-stream\r\nChannels: TAL\r\nSamples: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(new byte[] { 1, 0 });
		body.write(("\r\n--" + Boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));

		Reply reply = post("gtec2", body.toByteArray());
		assertEquals(500, reply.status);
		assertEquals("java.lang.Exception: Missing Content-Length", reply.body);
		assertNull(stored("GTEC2"));

		Reply noBoundary = TestServer.request("va/cmd/streaming?sId=gtec3", User, "--x--");
		assertEquals(400, noBoundary.status);
		assertEquals("Boundary is missing", noBoundary.body);
	}
}
