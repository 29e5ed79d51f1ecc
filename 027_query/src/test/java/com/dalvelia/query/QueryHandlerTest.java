package com.dalvelia.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.dicom.NetTestData;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Queries through the query handler as the servlets send them ("query" to "query.handler"), on
 * the data node ARCHIVE of cfg.xml, which the net stand-in answers from its folder.
 */
public class QueryHandlerTest {

	static JSONObject query(String... keyValues) {
		Map<String, String> params = new HashMap<>();
		params.put("QueryRetrieveLevel", "STUDY");
		for (int i = 0; i < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		IEvent e = EventManager.getInstance("QUERY").createEvent(EventManager.getEventId("query"));
		e.setPayload(params);
		e.setDestination(null, "query.handler");
		return (JSONObject) e.sendSync().get("queryhandler");
	}

	static String patientName(JSONObject study) {
		return study.getJSONObject("00100010").getJSONArray("Value").getJSONObject(0).getString("Alphabetic");
	}

	@Test
	public void studiesByPatientNameAndByDateRange() throws Exception {
		File ae = new File(NetTestData.archives("ARCHIVE"), "ARCHIVE");
		NetTestData.instance(ae, "Doe^John", "P1", "20200315", "1.2.5", "1.2.5.1", "1.2.5.1.1");
		NetTestData.instance(ae, "Roe^Jane", "P2", "20210101", "1.2.6", "1.2.6.1", "1.2.6.1.1");

		JSONObject res = query("PatientName", "doe*");
		assertEquals("success", res.getString("s"), res.toString());
		JSONArray studies = res.getJSONArray("c");
		assertEquals(1, studies.length());
		assertEquals("Doe^John", patientName(studies.getJSONObject(0)));

		studies = query("StudyDate", "20210101-20211231").getJSONArray("c");
		assertEquals(1, studies.length());
		assertEquals("Roe^Jane", patientName(studies.getJSONObject(0)));
	}

	@Test
	public void rejectedAssociationFailsTheQuery() throws Exception {
		NetTestData.archives();
		JSONObject res = query("PatientName", "*");
		assertEquals("failed", res.getString("s"));
		assertTrue(res.getString("r").contains("Association rejected from ARCHIVE"), res.getString("r"));
	}
}
