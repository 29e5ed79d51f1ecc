/*
 * Holds two public counters, order and painted, with no behaviour.
 */
package com.dalvelia.web.app.host.client.internal;

public class DelayedPainterContext {
	public int order;
	public int painted;
}
