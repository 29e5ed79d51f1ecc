/*
 * Holds static hooks that take an event and do nothing, plus a helper that tags an event with its
 * hash code.
 */
package com.dalvelia.ui;

import com.dalvelia.event.IEvent;

public class DbgUi {
	public static void clearUi(IEvent event) {
	}
	public static void setUi(IEvent event) {
	}
	public static void appendUi(IEvent event) {
	}
	public static void dispCreated(IEvent event, String dsNr) {
	}
	protected static String eve(IEvent event) {
		return "[@"+event.hashCode()+"]";
	}
}
