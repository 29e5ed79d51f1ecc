package com.dalvelia.servlets.streaming;

import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static com.dalvelia.servlets.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.servlets.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * /va/cmd/marker from the program's start: markers stored into and read from the marker handler
 * of the recording's session (the neuro renderer's, here one of the test at "marker.handler").
 */
public class MarkerServletTest {

	/** Keeps the markers as the recording does, giving a new one the next id. */
	static class Markers implements IEventHandler {
		final JSONArray list = new JSONArray();

		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			if (event.getEventId() == EventManager.getEventId("marker.handler.store")) {
				JSONObject marker = (JSONObject) event.getPayload();
				marker.put("id", list.length() + 1);
				list.put(marker);
				result.put("stored", marker);
			} else if (event.getEventId() == EventManager.getEventId("marker.handler.query")) {
				JSONArray from = new JSONArray();
				for (int i = (Integer) event.getPayload(); i < list.length(); i++)
					from.put(list.get(i));
				result.put("markerList", from);
			}
		}

		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		}

		public IDiscardControl provideAccessControl() {
			return null;
		}
	}

	@Test
	public void markerIsStoredAndListed() throws Exception {
		TestServer.base();
		EventManager.getInstance("mk1").register(EventManager.createEventHandlerProvider(new Markers()), "marker.handler");

		JSONObject stored = new JSONObject(request("va/cmd/marker?sId=mk1&cmd=store", User, "{\"id\":-1,\"b\":1000,\"e\":2000}").body);
		assertEquals(1, stored.getJSONObject("result").getInt("id"));

		JSONArray list = new JSONObject(get("va/cmd/marker?sId=mk1&fromId=0&contentType=application/json", User).body).getJSONArray("list");
		assertEquals(1, list.length());
		assertEquals(2000, list.getJSONObject(0).getInt("e"));
	}

	@Test
	public void requestWithoutSessionOrWithBadIdIsRefused() throws Exception {
		assertEquals("Session ID (sId) is missing.", get("va/cmd/marker?fromId=0", User).body);
		assertEquals(400, get("va/cmd/marker?sId=mk2&fromId=x", User).status);
		assertEquals(400, request("va/cmd/marker?sId=mk2&cmd=delete", User, "{}").status);
	}
}
