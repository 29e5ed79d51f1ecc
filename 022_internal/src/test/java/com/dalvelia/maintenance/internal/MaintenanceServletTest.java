package com.dalvelia.maintenance.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
}
