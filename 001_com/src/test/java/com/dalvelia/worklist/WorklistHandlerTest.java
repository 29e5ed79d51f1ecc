package com.dalvelia.worklist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.launcher.Launcher;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorklistHandlerTest {

	@BeforeAll
	static void setUp() throws Exception {
		Launcher.fillRegistry();
	}

	static JSONObject query(String session, String patId) {
		IEvent query = EventManager.getInstance(session).createEvent(EventManager.getEventId("query"));
		query.setPayload(Map.of("PatientID", patId));
		query.setDestination(null, "worklist.handler");
		return (JSONObject) query.sendSync().get("worklisthandler");
	}

	/** The shipped config chooses the dummy worklist ("worklist.type"). */
	@Test
	void queryEventIsAnsweredByTheConfiguredWorklist() {
		JSONObject res = query("worklist-test", "PATJONBE");
		assertEquals("success", res.getString("s"));
		JSONArray entries = res.getJSONArray("c");
		assertEquals(1, entries.length());
		assertEquals("PATJONBE", entries.getJSONObject(0).getJSONObject("00100020").getJSONArray("Value").getString(0));
	}

	@Test
	void withoutWorklistTypeTheWorklistIsUnavailable() {
		EventManager.getInstance("no-worklist-test").putSessionCachedObject("cfghandler", new ConfigNode(null, "cfg", "cfg"));
		assertEquals("unavailable", query("no-worklist-test", "PATJONBE").getString("s"));
	}
}
