package com.dalvelia.servlets.streaming;

import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static com.dalvelia.servlets.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.servlets.TestServer.Reply;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * /va/cmd/worklist from the program's start, answered by the worklist handler (the dummy worklist
 * of cfg.xml): as JSON, and as the rows of the worklist page.
 */
public class WorklistServletTest {

	@Test
	public void listsTheWorklistEntries() throws Exception {
		JSONObject json = new JSONObject(get("va/cmd/worklist?PatientID=PATJONBE&contentType=application/json", User).body);
		assertEquals("success", json.getString("s"));
		JSONArray entries = json.getJSONArray("c");
		assertEquals(1, entries.length());
		assertEquals("PATJONBE", entries.getJSONObject(0).getJSONObject("00100020").getJSONArray("Value").getString(0));

		Reply page = get("va/cmd/worklist", User);
		assertEquals(200, page.status);
		assertEquals(3, page.body.split("class=\"patient\"").length - 1);
		// names as "family, given", birth dates as DD.MM.YYYY
		assertTrue(page.body.contains(">Beispiel, Jonas</div>"), page.body);
		assertTrue(page.body.contains(">04.09.1976</div>"), page.body);
	}

	@Test
	public void unknownCommandOrMissingLogonIsRefused() throws Exception {
		assertEquals(400, request("va/cmd/worklist?cmd=purge", User, "{}").status);
		assertEquals(401, get("va/cmd/worklist", null).status);
	}
}
