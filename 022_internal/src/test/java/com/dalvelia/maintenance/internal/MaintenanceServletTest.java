package com.dalvelia.maintenance.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.web.updater.internal.MaintenanceHandler;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MaintenanceServletTest {

	@BeforeAll
	static void start() throws Exception {
		MaintenanceTestServer.start("http://127.0.0.1:1/builds/");
	}

	@Test
	public void heartbeatIsStoredAndQueriedBack() throws Exception {
		String id = InetAddress.getLocalHost().getHostName();
		JSONObject client = null;
		for (int i = 0; i < 150 && client == null; i++) {
			Thread.sleep(200);
			JSONArray cs = MaintenanceTestServer.query("system").getJSONArray("clients");
			for (int c = 0; c < cs.length(); c++) {
				if (id.equals(cs.getJSONObject(c).getString("id")) && cs.getJSONObject(c).has("os")) {
					client = cs.getJSONObject(c);
				}
			}
		}
		assertNotNull(client, "no heartbeat of " + id);
		assertEquals(System.getProperty("os.name") + " (" + System.getProperty("os.version") + ")", client.getString("os"));
	}

	@Test
	public void pageNeedsTheMaintenanceRole() throws Exception {
		assertEquals("401", MaintenanceTestServer.request("ma/cmd/serv", "viewer", "wrong", "{\"cm\":\"login\"}")[0]);
		assertEquals("401", MaintenanceTestServer.request("ma/cmd/serv?scope=overview", null, null, null)[0]);
		assertEquals("200", MaintenanceTestServer.request("ma/cmd/serv", "viewer", "viewer", "{\"cm\":\"login\"}")[0]);
	}

	/**
	 * The heartbeats answer the app info (the page's app scope: build number, config file) and a
	 * store of the config file; a file it did not list is refused.
	 */
	@Test
	public void heartbeatsAnswerTheAppInfoAndStore() throws Exception {
		String id = InetAddress.getLocalHost().getHostName();
		MaintenanceHandler han = new MaintenanceHandler();
		han.updateUrl(MaintenanceTestServer.base + "ma/cmd/serv/");
		JSONObject client = null;
		for (int i = 0; i < 3 && (client == null || !client.has("cfg")); i++) {
			han.sendHeartBeat(60, false);
			client = MaintenanceTestServer.query("app").getJSONArray("clients").getJSONObject(0);
		}
		assertEquals("1", client.getJSONObject("ass").getJSONObject("0000").getJSONObject("app").getString("ver"));
		assertEquals("cfg.xml", client.getJSONArray("cfg").getJSONObject(0).getString("na"));

		String cfg = new JSONObject(MaintenanceTestServer.request("ma/cmd/serv?scope=app&id=" + id + "&pa=file=cfg.xml", "viewer", "viewer", null)[1])
				.getJSONObject("app").getJSONArray("clients").getJSONObject(0).getString("cn");
		MaintenanceTestServer.request("ma/cmd/serv", "viewer", "viewer", new JSONObject().put("id", id).put("cm", "m.appStore")
				.put("pa", new JSONObject().put("na", "cfg.xml").put("cn", cfg)).toString());
		han.sendHeartBeat(60, false);
		assertEquals("Saved", MaintenanceTestServer.query("app").getJSONArray("clients").getJSONObject(0).getJSONArray("cfg").getJSONObject(0).getString("st"));

		MaintenanceTestServer.request("ma/cmd/serv", "viewer", "viewer", new JSONObject().put("id", id).put("cm", "m.appStore")
				.put("pa", new JSONObject().put("na", "users.txt").put("cn", cfg)).toString());
		han.sendHeartBeat(60, false);
		assertTrue(MaintenanceTestServer.query("app").getJSONArray("clients").getJSONObject(0).getString("err").contains("Unknown config file: users.txt"));
	}
}
