package com.dalvelia.maintenance.internal.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.maintenance.internal.FileSystem;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ClientLookupTest {

	File client;

	@AfterEach
	public void delete() {
		FileUtils.deleteRek(client);
		FileSystem.getInstance().getLookup().delete();
	}

	@Test
	public void clientStatusFilesAreParsed() throws Exception {
		Launcher.fillRegistry();
		client = new File(FileSystem.getInstance().getClients(), "clinicTest");
		File remote = new File(client, "remote");
		new File(remote, "ana").mkdirs();
		FileUtils.writeFile(new File(remote, "sysinf.xml"), ("<sysinf>\n  <os>Linux</os>\n  <osver>6.1</osver>\n  <ip>10.0.0.5</ip>\n"
				+ "  <hostname>pacs1</hostname>\n  <dsks>\n    <dsk name=\"/\" >1000</dsk>\n  </dsks>\n</sysinf>\n").getBytes());
		FileUtils.writeFile(new File(remote, "ana/a.jsn"), "{\"name\":\"2026-12-10\",\"sum\":{\"total\":3}}".getBytes());
		FileUtils.writeFile(new File(remote, "ana/b.jsn"), "{\"name\":\"2026-12-11\",\"sum\":{\"total\":5}}".getBytes());
		FileUtils.writeFile(FileSystem.getInstance().getLookup(), "10.0.0.5:8080 clinicTest\n".getBytes());

		ClientLookup lookup = new ClientLookup();

		JSONObject system = lookup.handleQuery(0, "system", "10.0.0.5:8080", null, null).getJSONObject(0);
		assertEquals("clinicTest", system.getString("na"));
		assertEquals("Linux (6.1)", system.getString("os"));
		assertEquals("pacs1", system.getString("nm"));
		// the newest analytics report counts as yesterday, the others as last week
		JSONObject ana = lookup.handleQuery(0, "overview", "10.0.0.5:8080", null, null).getJSONObject(0).getJSONObject("ana");
		assertEquals(5, ana.getInt("ds"));
		assertEquals(3, ana.getInt("ws"));
	}

	@Test
	public void lookupOfAClientNoLongerThereLeavesTheOthersWorking() throws Exception {
		Launcher.fillRegistry();
		client = new File(FileSystem.getInstance().getClients(), "clinicTest");
		File remote = new File(client, "remote");
		remote.mkdirs();
		FileUtils.writeFile(new File(remote, "sysinf.xml"), "<sysinf>\n  <os>Linux</os>\n  <osver>6.1</osver>\n</sysinf>\n".getBytes());
		FileUtils.writeFile(FileSystem.getInstance().getLookup(), "10.0.0.6:8080 gone\n10.0.0.5:8080 clinicTest\n".getBytes());

		ClientLookup lookup = new ClientLookup();

		JSONArray all = lookup.handleQuery(0, "system", null, null, null);
		assertEquals(1, all.length());
		assertEquals("clinicTest", all.getJSONObject(0).getString("na"));
		// deleting the client rewrites the lookup without it
		lookup.handleCmd(0, "m.delete", new JSONObject().put("id", "clinicTest"), "10.0.0.5:8080", null);
		assertFalse(new String(FileUtils.readFile(FileSystem.getInstance().getLookup())).contains("10.0.0.5:8080"));
	}
}
