package com.dalvelia.web.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

import com.sun.net.httpserver.HttpServer;

/**
 * The update check: the RSS feed of a server on loopback is parsed for the latest version of the
 * requested channels, which is compared with the build number of the installed file.
 */
public class UpdateCheckTest {

	static final String Feed = "<?xml version=\"1.0\"?><rss version=\"2.0\">"
			+ "<channel><title>stable</title>"
			+ "<item><title>viewer</title><description>1200</description>"
			+ "<enclosure url=\"http://127.0.0.1/stable/viewer-1200-bin.zip\" length=\"2048\" type=\"application/zip\"/></item>"
			+ "<item><title>viewer</title><description>1234</description>"
			+ "<enclosure url=\"http://127.0.0.1/stable/viewer-1234-bin.zip\" length=\"4096\" type=\"application/zip\"/></item>"
			+ "</channel>"
			+ "<channel><title>beta</title>"
			+ "<item><title>viewer</title><description>1300</description>"
			+ "<enclosure url=\"http://127.0.0.1/beta/viewer-1300-bin.zip\" length=\"4096\" type=\"application/zip\"/></item>"
			+ "</channel></rss>";

	HttpServer server;
	String feed;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.rss", ex -> {
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	List<LatestVersion> check(String channels) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/feed.rss");
		RSSParser parser = new RSSParser(channels);
		try (InputStream in = url.openStream()) {
			SAXParserFactory.newInstance().newSAXParser().parse(in, parser);
		}
		return parser.getLatestVersions();
	}

	@Test
	void latestOfRequestedChannelAgainstCurrent(@TempDir File dir) throws Exception {
		feed = Feed;
		List<LatestVersion> latest = check("stable");

		// only the requested channel, only its highest build
		assertEquals(1, latest.size());
		LatestVersion lv = latest.get(0);
		assertEquals("viewer", lv.name);
		assertEquals("stable", lv.stream);
		assertEquals(1234, lv.buildNumber);
		assertEquals("/viewer-1234-bin.zip", lv.getFilename());

		CurrentVersion installed = new CurrentVersion(new File(dir, "viewer-1234-bin.zip"));
		assertEquals(lv.name, installed.name);
		assertFalse(lv.buildNumber > installed.buildNumber, "no newer version");

		CurrentVersion older = new CurrentVersion(new File(dir, "viewer-1100-bin.zip"));
		assertTrue(lv.buildNumber > older.buildNumber);
	}

	@Test
	void malformedFeedFails() {
		feed = Feed.substring(0, Feed.indexOf("</channel>"));
		assertThrows(SAXParseException.class, () -> check("stable"));
	}
}
