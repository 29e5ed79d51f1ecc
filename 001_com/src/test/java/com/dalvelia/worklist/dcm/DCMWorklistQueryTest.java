package com.dalvelia.worklist.dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.launcher.Launcher;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che3.hl7.MLLPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DICOM worklist ("worklist.type" dcm) of a session: the worklist AE "MWL" is a folder of the
 * dcm4che2 net stand-in, the HL7 peer an MLLP listener on loopback that accepts every message.
 */
class DCMWorklistQueryTest {

	static final String MppsClass = "1.2.840.10008.3.1.2.3.3";

	@TempDir
	static File aes;

	static ServerSocket hl7;
	static final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
	static volatile String ack = "MSA|AA|1";

	@BeforeAll
	static void setUp() throws Exception {
		Launcher.fillRegistry();
		System.setProperty(NetworkApplicationEntity.FOLDER_PROPERTY, aes.getPath());
		File mwl = new File(aes, "MWL");
		mwl.mkdir();
		DicomObject entry = new BasicDicomObject();
		entry.putString(Tag.PatientID, VR.LO, "PAT-7");
		entry.putString(Tag.PatientName, VR.PN, "Doe^Jane");
		entry.putString(Tag.AccessionNumber, VR.SH, "ACC-7");
		entry.putString(Tag.RequestedProcedureID, VR.SH, "RP-7");
		entry.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.7");
		DicomObject sps = entry.putSequence(Tag.ScheduledProcedureStepSequence).addDicomObject(new BasicDicomObject());
		sps.putString(Tag.Modality, VR.CS, "OT");
		sps.putString(Tag.ScheduledProcedureStepID, VR.SH, "SPS-7");
		DcmConstr.putFileMetaInformation(entry, "1.2.840.10008.5.1.4.31", "1.2.3.9", UID.ExplicitVRLittleEndian);
		try (DicomOutputStream out = new DicomOutputStream(new File(mwl, "entry.dcm"))) {
			out.writeDicomFile(entry);
		}

		hl7 = new ServerSocket(0);
		Thread peer = new Thread(() -> {
			try {
				while (true) {
					try (Socket s = hl7.accept()) {
						MLLPConnection mllp = new MLLPConnection(s);
						received.add(new String(mllp.readMessage()));
						mllp.writeMessage(("MSH|^~\\&|PACS|PerpedesWL|HIS|PerpedesPlacer|||ACK^O01|1|P|2.5\r" + ack + "\r").getBytes());
					}
				}
			} catch (Exception closed) {
			}
		});
		peer.setDaemon(true);
		peer.start();

		ConfigNode root = new ConfigNode(null, "cfg", "cfg");
		ConfigNode worklist = new ConfigNode(root, "worklist", "worklist");
		worklist.putString("type", "dcm");
		ConfigNode dcm = new ConfigNode(worklist, "dcm", "dcm");
		dcm.putString("aet", "MWL");
		dcm.putString("host", "127.0.0.1");
		dcm.putString("port", "104");
		dcm.putString("hl7", Integer.toString(hl7.getLocalPort()));
		worklist.put("dcm", dcm);
		root.put("worklist", worklist);
		EventManager.getInstance("mwl-test").putSessionCachedObject("cfghandler", root);
	}

	@AfterAll
	static void tearDown() throws Exception {
		hl7.close();
	}

	static JSONObject send(String event, Object payload) {
		IEvent e = EventManager.getInstance("mwl-test").createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(null, "worklist.handler");
		return (JSONObject) e.sendSync().get("worklisthandler");
	}

	@Test
	void worklistEntriesOfThePatientComeFromTheWorklistAE() {
		JSONObject res = send("query", Map.of("PatientID", "PAT-7"));
		assertEquals("success", res.getString("s"));
		JSONArray entries = res.getJSONArray("c");
		assertEquals(1, entries.length());
		assertEquals("ACC-7", DcmUtils.getString(entries.getJSONObject(0), "00080050"));

		assertTrue(send("query", Map.of("PatientID", "PAT-8")).getJSONArray("c").isEmpty());
	}

	@Test
	void newOrderGoesAsHl7MessageOverMllp() throws Exception {
		DicomObject order = new BasicDicomObject();
		order.putString(Tag.PatientID, VR.LO, "PAT-7");
		order.putString(Tag.PatientName, VR.PN, "Doe^Jane");
		order.putString(Tag.PatientSex, VR.CS, "F");

		JSONObject res = send("add", DcmUtils.toJSON(order));
		assertEquals("success", res.getString("s"), res.toString());

		String[] segs = received.poll(10, TimeUnit.SECONDS).split("\r");
		assertEquals(7, segs.length);
		assertTrue(segs[0].startsWith("MSH|^~\\&|HIS|PerpedesPlacer|PACS|PerpedesWL|"), segs[0]);
		assertEquals("ORM^O01^ORM_O01", segs[0].split("\\|")[8]);
		assertEquals("PID|||PAT-7||Doe^Jane|||F", segs[1]);
		assertEquals("PV1||O", segs[2]);
		String[] orc = segs[3].split("\\|");
		assertEquals("ORC", orc[0]);
		assertEquals("NW", orc[1]);
		assertEquals("SC", orc[5]);
		assertFalse(orc[2].isEmpty());
		assertTrue(segs[4].startsWith("TQ1|1"), segs[4]);
		String[] obr = segs[5].split("\\|");
		assertEquals("59458-0^Gait^LN", obr[4]);
		assertEquals(orc[2], obr[18]);
		String[] ipc = segs[6].split("\\|");
		assertEquals("IPC", ipc[0]);
		assertEquals(orc[2], ipc[1]);
		assertFalse(ipc[4].isEmpty());
		assertEquals("59458-0^Gait^LN", ipc[6]);
		assertEquals("Perpedes Gait Robot", ipc[7]);
		assertEquals("PERPEDES", ipc[9]);
	}

	@Test
	void rejectedOrderIsNotReportedAsAdded() throws Exception {
		DicomObject order = new BasicDicomObject();
		order.putString(Tag.PatientID, VR.LO, "PAT-7");
		order.putString(Tag.PatientName, VR.PN, "Doe^Jane");
		order.putString(Tag.PatientSex, VR.CS, "F");

		ack = "MSA|AR|1";
		try {
			JSONObject res = send("add", DcmUtils.toJSON(order));
			assertEquals("success", res.getString("s"), res.toString());
			assertFalse(res.getBoolean("c"));
		} finally {
			ack = "MSA|AA|1";
			received.poll(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void performedStepIsCreatedThenCompletedAtTheWorklistAE() throws Exception {
		DicomObject done = new BasicDicomObject();
		done.putString(Tag.PatientID, VR.LO, "PAT-7");
		assertEquals("success", send("progress", done).getString("s"));
		File[] mpps = new File(aes, "MWL/" + MppsClass).listFiles();
		assertEquals(1, mpps.length);
		assertEquals("IN PROGRESS", read(mpps[0]).getString(Tag.PerformedProcedureStepStatus));
		assertEquals("SPS-7", read(mpps[0]).getString(new int[] {Tag.ScheduledStepAttributesSequence, 0, Tag.ScheduledProcedureStepID}));

		assertEquals("success", send("complete", done).getString("s"));
		assertEquals("COMPLETED", read(mpps[0]).getString(Tag.PerformedProcedureStepStatus));
	}

	@Test
	void eachWorklistEntryOfThePatientGetsItsOwnStepCompleted() throws Exception {
		File[] entries = { new File(aes, "MWL/entry91.dcm"), new File(aes, "MWL/entry92.dcm") };
		for (int i = 0; i < entries.length; i++) {
			DicomObject entry = new BasicDicomObject();
			entry.putString(Tag.PatientID, VR.LO, "PAT-9");
			entry.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.9" + i);
			DicomObject sps = entry.putSequence(Tag.ScheduledProcedureStepSequence).addDicomObject(new BasicDicomObject());
			sps.putString(Tag.ScheduledProcedureStepID, VR.SH, "SPS-9" + i);
			DcmConstr.putFileMetaInformation(entry, "1.2.840.10008.5.1.4.31", "1.2.3.9.9" + i, UID.ExplicitVRLittleEndian);
			try (DicomOutputStream out = new DicomOutputStream(entries[i])) {
				out.writeDicomFile(entry);
			}
		}
		File steps = new File(aes, "MWL/" + MppsClass);
		List<File> before = steps.isDirectory() ? Arrays.asList(steps.listFiles()) : List.of();
		List<File> mpps = new ArrayList<File>();
		try {
			DicomObject done = new BasicDicomObject();
			done.putString(Tag.PatientID, VR.LO, "PAT-9");
			send("progress", done);
			send("complete", done);
			for (File f : steps.listFiles())
				if (!before.contains(f))
					mpps.add(f);
			assertEquals(2, mpps.size());
			for (File f : mpps)
				assertEquals("COMPLETED", read(f).getString(Tag.PerformedProcedureStepStatus), f.getName());
		} finally {
			for (File f : entries)
				f.delete();
			for (File f : mpps)
				f.delete();
		}
	}

	static DicomObject read(File f) throws Exception {
		try (DicomInputStream in = new DicomInputStream(f)) {
			return in.readDicomObject();
		}
	}
}
