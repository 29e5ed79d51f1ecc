package com.dalvelia.data.nondicom.raw;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import org.junit.jupiter.api.Test;

/**
 * The halves of a raw pair as the reader puts and asks for them.
 */
public class RawfileRegistryTest {

	@Test
	public void readPairIsNotKept() {
		RawfileRegistry reg = new RawfileRegistry();
		reg.handleEvent(event(RawfileRegistry.eventPutFile, new Object[] { "vol.mhd", new byte[1] }), null, null);
		reg.handleEvent(event(RawfileRegistry.eventPutFile, new Object[] { "vol.raw", new byte[1] }), null, null);
		// the reader of vol.raw asks for its partner
		reg.handleEvent(event(RawfileRegistry.eventGetFile, "vol.mhd"), null, null);
		assertTrue(reg.registered.isEmpty(), reg.registered.keySet().toString());
	}

	protected static IEvent event(int id, Object payload) {
		IEvent e = EventManager.getInstance("raw-registry").createEvent(id);
		e.setPayload(payload);
		return e;
	}
}
