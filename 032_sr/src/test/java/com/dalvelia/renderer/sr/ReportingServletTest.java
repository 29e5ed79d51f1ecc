package com.dalvelia.renderer.sr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.sr.formatter.SRCreatorTest;
import com.dalvelia.servlets.TestServer;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import org.junit.jupiter.api.Test;

public class ReportingServletTest {

	@Test
	void reportOfSessionIsServedAsHtml() throws Exception {
		TestServer.base();
		Root root = SRCreatorTest.report("VA", "GA0000", "Gait Report");
		Num speed = SRCreatorTest.add(root, new Num(root), "VA", "109005", "Speed");
		speed.setValue(3.2);
		speed.setUnit("UCUM", "km/h", "kilometer per hour");
		IEvent update = EventManager.getInstance("rep1").createEvent(EventManager.getEventId("updateSR"));
		update.setPayload(new Object[] { null, root.getDcm() });
		update.setDestination(null, "ch.0.sr.handler");
		update.sendSync();

		TestServer.Reply reply = TestServer.get("va/cmd/reporting?sId=rep1&contentType=text/html", TestServer.User);
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("3.2 km/h"), reply.body);

		assertEquals(401, TestServer.get("va/cmd/reporting?sId=rep1", null).status);
		assertEquals(404, TestServer.get("va/cmd/reporting?sId=none", TestServer.User).status);
	}
}
