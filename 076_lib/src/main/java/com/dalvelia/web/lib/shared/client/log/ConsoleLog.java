package com.dalvelia.web.lib.shared.client.log;

import java.util.logging.Level;

/**
 * Writes to the browser console: severe messages as errors, warnings as warnings, the rest as logs.
 */
public class ConsoleLog {

	public static void log(Level level, String msg) {
		int value = level.intValue();
		write(value >= Level.SEVERE.intValue() ? 2 : value >= Level.WARNING.intValue() ? 1 : 0, msg);
	}

	/**
	 * The throwable's text is appended to the message.
	 */
	public static void log(Level level, String msg, Throwable th) {
		log(level, th != null ? msg + " (" + th + ")" : msg);
	}

	private static native void write(int kind, String msg) /*-{
		var c = $wnd.console;
		if (!c)
			return;
		if (kind == 2)
			c.error(msg);
		else if (kind == 1)
			c.warn(msg);
		else
			c.log(msg);
	}-*/;
}
