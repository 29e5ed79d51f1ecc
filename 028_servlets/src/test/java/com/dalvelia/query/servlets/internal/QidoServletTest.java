package com.dalvelia.query.servlets.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.data.dicom.NetTestData;

import java.io.File;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * QIDO-RS on /qido: the studies of the data node ARCHIVE (cfg.xml) that match, as DICOM JSON.
 */
public class QidoServletTest {

	@Test
	public void studiesOfAPatientAsDicomJson() throws Exception {
		File ae = new File(NetTestData.archives("ARCHIVE"), "ARCHIVE");
		NetTestData.instance(ae, "Doe^John", "P1", "20200315", "1.2.5", "1.2.5.1", "1.2.5.1.1");
		NetTestData.instance(ae, "Roe^Jane", "P2", "20210101", "1.2.6", "1.2.6.1", "1.2.6.1.1");
		ServletCall call = new ServletCall("/studies", "PatientID=P2", null, null, "query");
		new QidoServlet().doGet(call.req, call.resp);
		assertEquals(200, call.status, call.text());
		JSONArray studies = new JSONArray(call.text());
		assertEquals(1, studies.length());
		assertEquals("1.2.6", studies.getJSONObject(0).getJSONObject("0020000D").getJSONArray("Value").getString(0));
	}

	@Test
	public void instanceOfAStudyByItsUid() throws Exception {
		File ae = new File(NetTestData.archives("ARCHIVE"), "ARCHIVE");
		NetTestData.instance(ae, "Doe^John", "P1", "20200315", "1.2.7", "1.2.7.1", "1.2.7.1.1");
		NetTestData.instance(ae, "Doe^John", "P1", "20200315", "1.2.7", "1.2.7.1", "1.2.7.1.2");
		ServletCall call = new ServletCall("/studies/1.2.7/instances/1.2.7.1.2", null, null, null, "query");
		new QidoServlet().doGet(call.req, call.resp);
		assertEquals(200, call.status, call.text());
		JSONArray instances = new JSONArray(call.text());
		assertEquals(1, instances.length(), call.text());
		assertEquals("1.2.7.1.2", instances.getJSONObject(0).getJSONObject("00080018").getJSONArray("Value").getString(0));
	}

	@Test
	public void refusedWithoutLogon() throws Exception {
		NetTestData.archives("ARCHIVE");
		ServletCall call = new ServletCall("/studies", "PatientID=P2", null, null);
		new QidoServlet().doGet(call.req, call.resp);
		assertEquals(401, call.status);
	}
}
