package com.dalvelia.analytics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvelia.analytics.internal.content.ContentProviders;
import com.dalvelia.common.servlets.Product;
import com.dalvelia.event.EventManager;
import com.dalvelia.launcher.Launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class AnalyticsTest {

	static final long Start = 4102358400000L; // 2099-12-31 00:00 UTC
	static List<Analytic> stored = new ArrayList<Analytic>();
	static List<File> files = new ArrayList<File>();

	/** A session of user that lasted seconds, loaded data twice and rendered three images. */
	static Analytic session(String key, String user, long seconds) {
		Analytic a = new Analytic(key);
		a.attrs.put("user", user);
		a.attrs.put("start", "" + Start);
		a.attrs.put("end", "" + (Start + seconds * 1000));
		Analytic.EventCounter load = new Analytic.EventCounter(EventManager.getEventId("loadData"));
		load.start = 2;
		load.end = 2;
		a.events.put(load.eventId, load);
		Analytic.EventCounter upload = new Analytic.EventCounter(EventManager.getEventId("dataUpload"));
		upload.single = 9;
		a.events.put(upload.eventId, upload);
		a.rendition.count = 3;
		a.rendition.time = 300;
		return a;
	}

	@BeforeAll
	public static void store() throws Exception {
		Launcher.fillRegistry();
		File folder = new File(Product.getInstance().getLocation() + File.separator + AnalyticsStorage.analyticsSubFolder);
		for (Analytic a : new Analytic[] { session("test-analytics-1", "anna", 60), session("test-analytics-2", "anna", 120) }) {
			new AnalyticsStorage().store(a);
			File f = new File(folder, a.getKey() + ".xml");
			files.add(f);
			stored.add(Analytic.read(f));
		}
	}

	@AfterAll
	public static void delete() {
		for (File f : files) {
			f.delete();
		}
	}

	@Test
	public void providersCountStoredSessions() {
		JSONObject json = new ContentProviders(stored).getJson();
		assertEquals(2, json.getJSONObject("sum").getInt("total"));
		assertEquals(180000, json.getJSONObject("sum").getLong("time"));
		assertEquals(4, json.getJSONObject("eve").getJSONObject("loadData").getLong("st"));
		// uploads are not kept in the stored analytics
		assertFalse(json.getJSONObject("eve").has("dataUpload"));
		assertEquals(2, json.getJSONObject("usr").getInt("anna"));
		assertEquals(2, json.getJSONObject("ses").getInt("2099-12-31"));
		assertEquals(3.0, json.getJSONObject("per").getJSONObject("rendition").getDouble("cn"));
	}

	@Test
	public void appendedReportAddsUp() {
		ContentProviders providers = new ContentProviders(stored);
		providers.append(new ContentProviders(stored.subList(0, 1)).getJson());
		JSONObject json = providers.getJson();
		assertEquals(3, json.getJSONObject("sum").getInt("total"));
		assertEquals(6, json.getJSONObject("eve").getJSONObject("loadData").getLong("st"));
		assertEquals(3, json.getJSONObject("usr").getInt("anna"));
		assertEquals(3, json.getJSONObject("per").getJSONObject("rendition").getLong("it"));
	}
}
