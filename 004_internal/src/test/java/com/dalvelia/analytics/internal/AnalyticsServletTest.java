package com.dalvelia.analytics.internal;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.common.servlets.Product;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.servlets.TestServer;
import com.dalvelia.utils.access.APIKey;
import com.dalvelia.web.updater.internal.devices.DeviceViewer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * From the program's start: a session loaded through the control servlet is stored when it ends and
 * counted in the report of its day, which the maintenance daily report asks for with the program's
 * key.
 */
public class AnalyticsServletTest {

	@Test
	public void endedSessionIsStoredAndReported(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("1.dcm"), bytes(image("1.2.30", "1.2.30.1", "1.2.30.1.1")));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		JSONObject before = new JSONObject(report(today));

		assertEquals(200, get("va/cmd/control?sId=ana1&load=folder://" + dir, User).status);
		// the viewer page's requests hand the user to the session
		assertEquals(200, get("va/cmd/event?sId=ana1&eId=hello&eDest=test", User).status);
		EventManager man = EventManager.getInstance("ana1");
		// a rendition of at least 50 ms, as a renderer reports it
		send(man, "renditionStarted", "info.ana");
		Thread.sleep(50);
		send(man, "renditionDone", "info.ana");
		IEvent kill = EventManager.getInstance("ADMIN").createEvent(EventManager.getEventId("killSession"));
		kill.setPayload("ana1");
		kill.setDestination(null, "sessioncontroler");
		kill.sendSync();

		File folder = new File(Product.getInstance().getLocation(), AnalyticsStorage.analyticsSubFolder);
		File[] stored = folder.listFiles((d, name) -> name.endsWith("-ana1.xml"));
		assertEquals(1, stored.length);
		try {
			Analytic a = Analytic.read(stored[0]);
			assertEquals("viewer", a.getAttr("user"));
			assertEquals(a.getAttr("start") + "-ana1", a.getKey());
			assertEquals(1, a.getRendition().count);
			assertTrue(a.getRendition().time >= 50);

			JSONObject after = new JSONObject(report(today));
			assertEquals(before.getJSONObject("sum").getInt("total") + 1, after.getJSONObject("sum").getInt("total"));
			assertEquals(loads(before) + 1, loads(after));
			assertTrue(after.getJSONObject("usr").getInt("viewer") >= 1);
		} finally {
			stored[0].delete();
		}
	}

	@Test
	public void dayWithoutSessionsAndWrongRange() throws Exception {
		assertEquals(0, new JSONObject(report("2001-02-03")).getJSONObject("sum").getInt("total"));
		String admin = "Basic " + Base64.getEncoder().encodeToString("admin:PASSWORD_PLACEHOLDER".getBytes());
		assertEquals(400, get("va/cmd/analytics?range=03.02.2001", admin).status);
		assertEquals(401, get("va/cmd/analytics?range=2001-02-03", User).status);
	}

	protected static int loads(JSONObject report) {
		JSONObject events = report.getJSONObject("eve");
		return events.has("loadTriggered") ? events.getJSONObject("loadTriggered").getInt("si") : 0;
	}

	/**
	 * The viewer's part of the maintenance daily report asks for yesterday's report with the
	 * program's key, also on an installation that has no key yet.
	 */
	@Test
	public void dailyReportCarriesYesterdaysReport() throws Exception {
		new File(Product.getInstance().getLocation(), "api.key").delete();
		DeviceViewer viewer = DeviceViewer.create(new URL(TestServer.base()).getPort());
		JSONObject ana = viewer.getDaily().getJSONObject("ana");
		assertEquals(LocalDate.now().minusDays(1).toString(), ana.getString("name"));
		assertEquals(new JSONObject(report(ana.getString("name"))).getJSONObject("sum").toString(), ana.getJSONObject("sum").toString());
	}

	/** The report of the day, asked as the daily report asks it. */
	protected static String report(String day) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.base() + "va/cmd/analytics?range=" + day).openConnection();
		con.setRequestProperty("api.key", APIKey.createAPIKey(Product.getInstance().getLocation()));
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	protected static void send(EventManager man, String event, String path) {
		IEvent e = man.createEvent(EventManager.getEventId(event));
		e.setDestination(null, path);
		e.sendSync();
	}
}
