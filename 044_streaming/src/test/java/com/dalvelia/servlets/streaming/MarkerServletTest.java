package com.dalvelia.servlets.streaming;

import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static com.dalvelia.servlets.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.tail.neuro.NeuroMarkersTest;
import com.dalvelia.renderer.tail.neuro.NeuroTestData;
import com.dalvelia.servlets.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * /va/cmd/marker from the program's start: a seizure stored into and read from the marker handler
 * of the neuro renderer of a processed EEG.
 */
public class MarkerServletTest {

	@Test
	public void markerIsStoredAndListed() throws Exception {
		TestServer.base();
		IRenderer ren = NeuroMarkersTest.processedEeg("mk1");
		long acq = NeuroTestData.paint("mk1", ren).json.getJSONObject("renInf").getLong("dataAcqTimeMillis");

		// the handler gets the markers of the processing asynchronously
		JSONObject stored = new JSONObject();
		for (int i = 0; i < 100 && !stored.has("result"); i++, Thread.sleep(100))
			stored = new JSONObject(request("va/cmd/marker?sId=mk1&cmd=store", User, "{\"id\":-1,\"b\":" + (acq + 1000) + ",\"e\":" + (acq + 2000) + ",\"t\":[8],\"c\":\"by hand\"}").body);
		String id = stored.getJSONObject("result").getString("id");

		JSONArray list = new JSONObject(get("va/cmd/marker?sId=mk1&fromId=-1&contentType=application/json", User).body).getJSONArray("list");
		for (int i = 0; i < list.length(); i++)
			if (id.equals(list.getJSONObject(i).getString("id")))
				assertEquals(acq + 2000, list.getJSONObject(i).getLong("e"));
		assertEquals(1, list.length());
	}

	@Test
	public void requestWithoutSessionOrWithBadIdIsRefused() throws Exception {
		assertEquals("Session ID (sId) is missing.", get("va/cmd/marker?fromId=0", User).body);
		assertEquals(400, get("va/cmd/marker?sId=mk2&fromId=x", User).status);
		assertEquals(400, request("va/cmd/marker?sId=mk2&cmd=delete", User, "{}").status);
	}
}
