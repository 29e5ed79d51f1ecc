package com.dalvelia.web.lib.event.client;

import com.google.gwt.http.client.URL;
import com.dalvelia.web.lib.event.client.internal.VoidCallback;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

/**
 * Writes a message of the client to the server's console (the event servlet prints payloads sent
 * to the destination "logging") and to the browser console.
 */
public class Logger {

	public static void log(String msg) {
		ConsoleLog.log(Level.INFO, msg);
		EventManager man = EventManager.getInstance();
		man.send(man.getBase() + "event" + man.getQuery() + "eId=log&eDest=logging&ePayload=" + URL.encodeQueryString(msg),
				new VoidCallback());
	}
}
