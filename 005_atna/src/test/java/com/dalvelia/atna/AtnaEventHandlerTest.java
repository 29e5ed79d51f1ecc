package com.dalvelia.atna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.atna.nodes.AtnaNodeFactory;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomTestData;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Audit nodes of a session's config ("dicom.atnanodes"): a folder, a file and an audit repository
 * on loopback that takes syslog over TLS (its key store is also the node's).
 */
class AtnaEventHandlerTest {

	@TempDir
	static File dir;
	static SSLServerSocket repository;
	static final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);

	static ConfigNode node(ConfigNode nodes, String key, String url) {
		ConfigNode n = new ConfigNode(nodes, "node", key);
		n.putString("node", url);
		nodes.put(key, n);
		return n;
	}

	@BeforeAll
	static void setUp() throws Exception {
		DicomTestData.init();
		File ks = new File(dir, "atna.p12");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "atna",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-storepass", "changeit",
				"-keystore", ks.getPath()).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		repository = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				while (true)
					try (java.net.Socket s = repository.accept()) {
						received.add(new String(s.getInputStream().readAllBytes(), "UTF-8"));
					}
			} catch (Exception closed) {
			}
		});
		t.setDaemon(true);
		t.start();

		ConfigNode root = new ConfigNode(null, "cfg", "cfg");
		ConfigNode dicom = new ConfigNode(root, "dicom", "dicom");
		ConfigNode nodes = new ConfigNode(dicom, "atnanodes", "atnanodes");
		node(nodes, "folder", "folder://" + new File(dir, "audit/%y").getPath());
		node(nodes, "file", "file://" + new File(dir, "audit.log").getPath());
		ConfigNode server = node(nodes, "server", "https://127.0.0.1:" + repository.getLocalPort());
		server.putString("ksLoc", ks.getPath());
		server.putString("ksPwd", "changeit");
		dicom.put("atnanodes", nodes);
		root.put("dicom", dicom);
		EventManager man = EventManager.getInstance("atna-test");
		man.putSessionCachedObject("cfghandler", root);
		man.putSessionCachedObject(AtnaEventHandler.UserId, "u1");
		man.putSessionCachedObject(AtnaEventHandler.UserName, "Anna");

		// the audit manager of the process takes the nodes of this session's config
		IEvent init = man.createEvent(EventManager.getEventId("atnaTest"));
		init.setDestination(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				AtnaManager.getInstance().atnaNodes = new AtnaManager().atnaNodes;
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}
			public IDiscardControl provideAccessControl() {
				return null;
			}
		}), null);
		init.sendSync();
	}

	@AfterAll
	static void tearDown() throws Exception {
		AtnaManager.getInstance().atnaNodes = null;
		repository.close();
	}

	static void lightweight(IRoot root, boolean loading) {
		IEvent e = EventManager.getInstance("atna-test").createEvent(EventManager.getEventId("lightweight"));
		e.setPayload(new Object[] {root, null, null, null, null, loading});
		e.setDestination(null, "ch.1.data.lightweight");
		e.sendSync();
	}

	@Test
	void studyShownOnceIsAuditedByEveryNode() throws Exception {
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		dcm.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.1.1");
		dcm.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4.5");
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.5.1");
		dcm.putString(Tag.PatientID, VR.LO, "PAT-5");
		dcm.putString(Tag.PatientName, VR.PN, "Doe^Jane");
		IRoot root = DataBuilder.createRoot();
		DataBuilder.mergeLWStudyDcm(root, List.of(dcm));

		lightweight(root, true); // still loading: nothing yet
		lightweight(root, false);
		lightweight(root, false); // reported already

		File[] folder = new File(dir, "audit").listFiles()[0].listFiles();
		assertEquals(1, folder.length);
		String msg = Files.readString(folder[0].toPath());
		assertTrue(msg.startsWith("<?xml"), msg);
		assertTrue(msg.contains("ParticipantObjectID=\"1.2.3.4.5\""), msg);
		assertTrue(msg.contains("ParticipantObjectID=\"PAT-5\""), msg);
		assertTrue(msg.contains("UserID=\"u1\""), msg);

		String log = Files.readString(new File(dir, "audit.log").toPath());
		assertEquals(1, log.split("<AuditMessage>").length - 1);

		String sent = received.poll(10, TimeUnit.SECONDS);
		assertTrue(sent.matches("(?s)\\d+ <13>1 \\S+ DALVELIA-SERVER DALVELIA \\d+ IHE\\+RFC-3881 - <\\?xml.*</AuditMessage>"), sent);
		assertEquals(Integer.parseInt(sent.substring(0, sent.indexOf(' '))), sent.getBytes("UTF-8").length - sent.indexOf(' ') - 1);
		assertEquals(null, received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void nodeOfAnUnknownSchemeIsRefused() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> AtnaNodeFactory.getInstance().create("ftp://host/x", null));
		assertEquals("No ATNA handler found for: ftp", e.getMessage());
	}
}
