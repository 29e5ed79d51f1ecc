package com.dalvelia.web.repo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.uploader.internal.repo.ValidFile;
import com.dalvelia.uploader.internal.upl.Hash;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the repository jobs through the MBean as an administrator does, with a JMX client over
 * loopback, against an uploader host that answers its config query with a repository of the test.
 */
public class RepoTest {

	@TempDir
	static Path dir;

	static Activator activator = new Activator();
	static HttpServer host;
	static Registry registry;
	static JMXConnectorServer jmxServer;
	static JMXConnector jmx;
	static MBeanServerConnection con;
	static ObjectName repoName;
	static File repo;
	static File bkup;

	@BeforeAll
	public static void start() throws Exception {
		Launcher.fillRegistry();
		System.setProperty("jboss.server.data.dir", Files.createDirectories(dir.resolve("server")).toString());
		repo = Files.createDirectories(dir.resolve("repo")).toFile();
		bkup = dir.resolve("bkup").toFile();

		host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		host.createContext("/va/cmd/event", x -> {
			byte[] rsp = new JSONArray().put(new JSONObject().put("k", "uploader.loc").put("v", repo.getPath())).toString().getBytes();
			x.sendResponseHeaders(200, rsp.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(rsp);
			}
		});
		host.start();

		activator.start(null);

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
		registry = LocateRegistry.createRegistry(port, null, loopback);
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
		jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, ManagementFactory.getPlatformMBeanServer());
		jmxServer.start();
		jmx = JMXConnectorFactory.connect(url);
		con = jmx.getMBeanServerConnection();

		repoName = new ObjectName(Activator.Name);
		con.setAttribute(repoName, new Attribute("ServerURL", "http://127.0.0.1:" + host.getAddress().getPort()));
		con.setAttribute(repoName, new Attribute("BackupLocation", bkup.getPath()));
	}

	@AfterAll
	public static void stop() throws Exception {
		jmx.close();
		jmxServer.stop();
		UnicastRemoteObject.unexportObject(registry, true);
		activator.stop(null);
		host.stop(0);
	}

	protected static File session(String code) throws Exception {
		File session = new File(repo, code);
		File data = new File(session, "data/1.2.3/ct.dcm");
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), new byte[] { 1, 2, 3 });
		new ValidFile(session).setPayed("Basic", "promo", "test");
		return session;
	}

	protected static String run(String operation, Object... params) throws Exception {
		String[] sig = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			sig[i] = params[i].getClass().getName();
		}
		con.invoke(repoName, operation, params, sig);
		for (int i = 0; i < 100 && !((String) con.invoke(repoName, "getProgress", new Object[0], new String[0])).startsWith("Currently no jobs"); i++) {
			Thread.sleep(100);
		}
		return (String) con.invoke(repoName, "progress", new Object[0], new String[0]);
	}

	@Test
	public void backupExpireCleanupAndRestoreSession() throws Exception {
		File session = session("AAAAAAAAAA");
		File stored = new File(session, "data/1.2.3/ct.dcm");

		run("backupSessions");
		assertTrue(new File(bkup, "AAAAAAAAAA/data/1.2.3/ct.dcm").exists());

		run("setSessionExpired", "AAAAAAAAAA");
		assertTrue(new ValidFile(session).readValidFileContent().expireDate == 1);

		con.setAttribute(repoName, new Attribute("ExpireGracePeriod", 0));
		String msg = run("cleanupOutdatedSessions");
		assertTrue(msg.contains("Deleted (Expired"), msg);
		assertFalse(stored.exists());
		assertTrue(new File(session, "deleted.mod").exists());

		run("restoreSessions");
		assertTrue(stored.exists());
		assertTrue(new ValidFile(session).readValidFileContent().expireDate > System.currentTimeMillis());
	}

	@Test
	public void cleanupKeepsSessionWithoutBackup() throws Exception {
		File session = session("BBBBBBBBBB");
		run("setSessionExpired", "BBBBBBBBBB");
		bkup.mkdirs();

		String msg = run("cleanupOutdatedSessions");
		assertTrue(msg.contains("Warn BBBBBBBBBB not backuped"), msg);
		assertEquals(3, Files.size(new File(session, "data/1.2.3/ct.dcm").toPath()));
	}

	@Test
	public void hashDepthMovesSessionsWhereTheUploaderFindsThem() throws Exception {
		session("CCCCCCCCCC");
		run("setHashDepth", 1);
		try {
			Hash hash = new Hash(repo.getPath());
			assertEquals(new File(repo, "C/CCCCCCCCCC").getPath(), hash.pathCode("CCCCCCCCCC"));
			assertTrue(new File(hash.pathCode("CCCCCCCCCC"), "valid.xml").exists());
			assertTrue(hash.lstCodes().contains("CCCCCCCCCC"));
			assertEquals(1, con.getAttribute(repoName, "HashDepth"));
		} finally {
			run("setHashDepth", 0);
		}
	}
}
