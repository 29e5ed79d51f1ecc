package com.dalvelia.sessions;

import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.servlets.TestServer.Reply;

import org.junit.jupiter.api.Test;

public class SessionsTest {

	/**
	 * A session started by an event is killed by the session controller, as the servlets ask it.
	 */
	@Test
	public void sessionControllerKillsSession() throws Exception {
		assertEquals(200, get("va/cmd/event?sId=kill1&eId=hello&eDest=test", User).status);
		assertTrue(EventManager.isActive("kill1"));

		IEvent kill = EventManager.getInstance("ADMIN").createEvent(EventManager.getEventId("killSession"));
		kill.setPayload("kill1");
		kill.setDestination(null, "sessioncontroler");
		kill.sendSync();
		assertFalse(EventManager.isActive("kill1"));
	}

	/**
	 * The kill link of the sessions page sets the timeout to 0: the watchdog ends the session on
	 * its next pass, and the page lists it as stopped.
	 */
	@Test
	public void watchdogEndsSessionAfterItsTimeout() throws Exception {
		assertEquals(200, get("va/cmd/event?sId=watch1&eId=setSessionTimeout&ePayload=0&eDest=sessioncontroler", User).status);
		long end = System.currentTimeMillis() + 15000;
		while (EventManager.isActive("watch1") && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertFalse(EventManager.isActive("watch1"));

		Reply page = get("va/cmd/sessions/CONTENT.SESSIONS", User);
		assertEquals(200, page.status);
		String row = page.body.substring(page.body.indexOf("watch1"));
		assertTrue(row.substring(0, row.indexOf("</tr>")).contains("Stopped"), row);
	}
}
