package com.dalvelia.worklist.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.launcher.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SAP worklist ("worklist.type" sap) of a session, against a peer on loopback that describes
 * the service (WSDL) and answers its one operation, both only to the configured user.
 */
class SAPWorklistQueryTest {

	static final String Wsdl = """
			<wsdl:definitions targetNamespace="urn:sap-com:document:sap:rfc:functions" xmlns:wsdl="http://schemas.xmlsoap.org/wsdl/"
			  xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:tns="urn:sap-com:document:sap:rfc:functions">
			 <wsdl:types><xsd:schema targetNamespace="urn:sap-com:document:sap:rfc:functions">
			  <xsd:element name="ZBRAIN_DICOM_WL" type="xsd:anyType"/><xsd:element name="ZBRAIN_DICOM_WLResponse" type="xsd:anyType"/>
			 </xsd:schema></wsdl:types>
			 <wsdl:message name="rq"><wsdl:part name="parameters" element="tns:ZBRAIN_DICOM_WL"/></wsdl:message>
			 <wsdl:message name="rsp"><wsdl:part name="parameter" element="tns:ZBRAIN_DICOM_WLResponse"/></wsdl:message>
			 <wsdl:portType name="ZBRAIN_SRV_DICOM_WL"><wsdl:operation name="ZBRAIN_DICOM_WL">
			  <wsdl:input message="tns:rq"/><wsdl:output message="tns:rsp"/></wsdl:operation></wsdl:portType>
			 <wsdl:binding name="ZBRAIN_BND_DICOM_WL" type="tns:ZBRAIN_SRV_DICOM_WL">
			  <soap:binding transport="http://schemas.xmlsoap.org/soap/http" style="document"/>
			  <wsdl:operation name="ZBRAIN_DICOM_WL"><soap:operation soapAction="" style="document"/>
			   <wsdl:input><soap:body use="literal"/></wsdl:input><wsdl:output><soap:body use="literal"/></wsdl:output></wsdl:operation>
			 </wsdl:binding>
			 <wsdl:service name="ZBRAIN_SRV_DICOM_WL"><wsdl:port name="ZBRAIN_BND_DICOM_WL" binding="tns:ZBRAIN_BND_DICOM_WL">
			  <soap:address location="http://127.0.0.1/"/></wsdl:port></wsdl:service>
			</wsdl:definitions>""";

	static final String Answer = """
			<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>
			 <n0:ZBRAIN_DICOM_WLResponse xmlns:n0="urn:sap-com:document:sap:rfc:functions">
			  <ET_ERROR_MESSAGES/><ET_MESSAGES/>
			  <ET_N2RADWL>
			   <item><N2RAD_0040_0002>2024-03-05</N2RAD_0040_0002><N2RAD_0040_0003>14:30:00</N2RAD_0040_0003><N2RAD_0008_0060>OT</N2RAD_0008_0060>
			    <N2RAD_0008_0050>ACC-1</N2RAD_0008_0050><N2RAD_0010_0010>Doe^Jane</N2RAD_0010_0010><N2RAD_0010_0020>SAP-1</N2RAD_0010_0020>
			    <N2RAD_0010_0030>1980-02-11</N2RAD_0010_0030><N2RAD_0010_0040>F</N2RAD_0010_0040></item>
			   <item><N2RAD_0040_0002>2024-03-05</N2RAD_0040_0002><N2RAD_0040_0003>15:00:00</N2RAD_0040_0003><N2RAD_0010_0020>SAP-2</N2RAD_0010_0020>
			    <N2RAD_0010_0030>1975-01-01</N2RAD_0010_0030></item>
			  </ET_N2RADWL>
			  <ET_N2RADWLEXT23/><E_MAXTY>2</E_MAXTY><E_RC>%d</E_RC>
			 </n0:ZBRAIN_DICOM_WLResponse></soap:Body></soap:Envelope>""";

	static HttpServer sap;
	static int rc;

	@BeforeAll
	static void setUp() throws Exception {
		Launcher.fillRegistry();
		String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("wl:secret".getBytes());
		sap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sap.createContext("/sap/wl", x -> {
			x.getRequestBody().readAllBytes();
			if (!basic.equals(x.getRequestHeaders().getFirst("Authorization"))) {
				x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"sap\"");
				x.sendResponseHeaders(401, -1);
				return;
			}
			boolean wsdl = "wsdl".equals(x.getRequestURI().getQuery());
			byte[] b = (wsdl ? Wsdl : String.format(Answer, rc)).getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		sap.start();

		ConfigNode root = new ConfigNode(null, "cfg", "cfg");
		ConfigNode worklist = new ConfigNode(root, "worklist", "worklist");
		worklist.putString("type", "sap");
		ConfigNode cfg = new ConfigNode(worklist, "sap", "sap");
		cfg.putString("url", "http://127.0.0.1:" + sap.getAddress().getPort() + "/sap/wl");
		cfg.putString("usr", "wl");
		cfg.putString("pwd", "secret");
		worklist.put("sap", cfg);
		root.put("worklist", worklist);
		EventManager.getInstance("sap-test").putSessionCachedObject("cfghandler", root);
	}

	@AfterAll
	static void tearDown() {
		sap.stop(0);
	}

	static JSONObject query(String patId) {
		IEvent e = EventManager.getInstance("sap-test").createEvent(EventManager.getEventId("query"));
		e.setPayload(Map.of("PatientID", patId));
		e.setDestination(null, "worklist.handler");
		return (JSONObject) e.sendSync().get("worklisthandler");
	}

	@Test
	void worklistEntriesComeFromTheSapService() {
		rc = 0;
		JSONObject res = query("SAP-1");
		assertEquals("success", res.getString("s"), res.toString());
		JSONObject entry = res.getJSONArray("c").getJSONObject(0);
		assertEquals("ACC-1", entry.getJSONObject("00080050").getJSONArray("Value").getString(0));
		assertEquals("19800211", entry.getJSONObject("00100030").getJSONArray("Value").getString(0));
		assertEquals(1, res.getJSONArray("c").length());
	}

	@Test
	void returnCodeOfTheServiceFailsTheQuery() {
		rc = 4;
		JSONObject res = query("SAP-1");
		assertEquals("failed", res.getString("s"));
		assertTrue(res.getString("r").contains("return code 4"), res.toString());
	}
}
