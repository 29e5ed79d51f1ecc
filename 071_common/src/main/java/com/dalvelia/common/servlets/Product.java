package com.dalvelia.common.servlets;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

/**
 * The installation of the product.
 */
public class Product {

	protected static final Product instance = new Product();

	public static Product getInstance() {
		return instance;
	}

	protected static final int accessLocationEvent = EventManager.getEventId("accessLocation");

	/**
	 * @return the folder the product is installed in, the one its configuration is read from; null
	 *         when no configuration handler answers
	 */
	public String getLocation() {
		IEvent loc = EventManager.getInstance("ADMIN").createEvent(accessLocationEvent);
		loc.setDestination(null, "cfg.handler");
		return (String) loc.sendSync().get("ConfigHandler");
	}
}
