package com.dalvelia.ihe.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.ihe.service.dicomproxy.services.wadomove.MoveTask;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.WadoMove;
import com.dalvelia.ihe.service.dicomproxy.services.wadomove.WadoMoveException;
import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.launcher.Launcher;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivatorTest {

	/** The state each service reached, by name, from the monitor's traces after the given one. */
	static Map<String, String> states(long after) {
		Map<String, String> states = new HashMap<String, String>();
		JSONArray traces = Monitor.getInstance().pollTraces(after);
		for (int i = 0; i < traces.length(); i++) {
			JSONObject t = traces.getJSONObject(i);
			states.put(t.getString("nam"), t.optString("sta"));
		}
		return states;
	}

	static MoveTask task() {
		return new MoveTask(WadoMove.getInstance().getFeedbackRegistry(), "NOWHERE", null, "DEST", "STUDY", null, null, null, "1.2.3");
	}

	@Test
	void servicesOfTheRegistryStartAndStopWithTheBundle() throws Exception {
		Launcher.fillRegistry();
		JSONArray earlier = Monitor.getInstance().pollTraces(0);
		long before = earlier.isEmpty() ? 0 : earlier.getJSONObject(earlier.length() - 1).getLong("id");
		Activator activator = new Activator();
		activator.start(null);
		// the monitor starts first and traces the starts of the others
		Map<String, String> started = states(before);
		assertEquals("STARTED", started.get("wadomove"));
		assertTrue(started.containsKey("tasks"));
		assertFalse(started.containsKey("monitor"));
		WadoMoveException refused = assertThrows(WadoMoveException.class, () -> WadoMove.getInstance().scheduleTask(task()));
		assertTrue(refused.getMessage().startsWith("Move from NOWHERE failed"), refused.getMessage());

		activator.stop(null);
		WadoMoveException stopped = assertThrows(WadoMoveException.class, () -> WadoMove.getInstance().scheduleTask(task()));
		assertEquals("WADO move service is not running", stopped.getMessage());
	}

	@Test
	void endingTheObserverEndsItsThreadWhileItWaitsForAnEvent(@TempDir File dir) throws Exception {
		Activator.FileTouchObserver observer = new Activator().new FileTouchObserver(new File(dir, "trigger.reload").getPath());
		observer.begin();
		// wait till the observer waits for a file event
		while (observer.isAlive() && Arrays.stream(observer.getStackTrace()).noneMatch(f -> f.getMethodName().equals("take"))) Thread.sleep(10);
		observer.end();
		observer.join(5000);
		assertFalse(observer.isAlive());
	}
}
