package com.dalvelia.maintenance.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvelia.maintenance.internal.FileSystem;
import com.dalvelia.maintenance.internal.MaintenanceTestServer;
import com.dalvelia.utils.file.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "Retrieve Build" of the maintenance page, from a feed of builds on a server of the test.
 */
public class RetrieveBuildTest {

	static final byte[] Build = "the build 4711".getBytes();

	static HttpServer builds;
	static String feed;

	@BeforeAll
	static void start() throws Exception {
		builds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		builds.createContext("/", x -> {
			byte[] b = x.getRequestURI().getPath().endsWith(".jar") ? Build : feed.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		builds.start();
		MaintenanceTestServer.start(url() + "beta/");
	}

	@AfterAll
	static void stop() {
		builds.stop(0);
		FileUtils.deleteRek(new File(FileSystem.getInstance().getDeployments(), "4711"));
	}

	static String url() {
		return "http://127.0.0.1:" + builds.getAddress().getPort() + "/builds/";
	}

	static String retrieveBuild() throws Exception {
		return MaintenanceTestServer.request("ma/cmd/serv", "viewer", "viewer", "{\"id\":\"none\",\"cm\":\"m.retrievebuild\",\"pa\":{}}")[0];
	}

	@Test
	public void newestBuildIsDownloadedAndServed() throws Exception {
		feed = "<rss><channel><title>viewer</title>"
				+ "<item><title>viewer</title><description>4710</description><enclosure url=\"" + url() + "viewer-4710-b.jar\"/></item>"
				+ "<item><title>viewer</title><description>4711</description><enclosure url=\"" + url() + "viewer-4711-b.jar\"/></item>"
				+ "</channel><channel><title>volumeshop</title>"
				+ "<item><title>vs</title><description>9999</description><enclosure url=\"" + url() + "vs-9999-b.jar\"/></item>"
				+ "</channel></rss>";
		assertEquals("200", retrieveBuild());

		File binaries = new File(FileSystem.getInstance().getDeployments(), "4711/binaries");
		assertArrayEquals(new String[] { "viewer" }, binaries.list());
		assertArrayEquals(new String[] { "viewer-4711-b.jar" }, new File(binaries, "viewer").list());
		assertEquals("4711", MaintenanceTestServer.query("deploys").getJSONObject("deploym").getJSONArray("depls").getJSONObject(0).getString("id"));
		assertEquals(new String(Build), MaintenanceTestServer.request("ma/cmd/serv/4711/viewer/viewer-4711-b.jar", null, null, null)[1]);
	}

	@Test
	public void malformedFeedLeavesTheDeployments() throws Exception {
		feed = "<rss><channel><title>viewer</title><item><title>viewer</title><description>4712</descr";
		String[] before = FileSystem.getInstance().getDeployments().list();
		assertEquals("200", retrieveBuild());

		String[] after = FileSystem.getInstance().getDeployments().list();
		Arrays.sort(before);
		Arrays.sort(after);
		assertArrayEquals(before, after);
		assertFalse(MaintenanceTestServer.query("deploys").getJSONObject("deploym").getBoolean("prg"));
	}
}
