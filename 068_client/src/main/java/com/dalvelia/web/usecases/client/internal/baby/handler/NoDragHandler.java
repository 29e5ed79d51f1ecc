/*
 * Mouse-down handler that cancels the browser's default action, so a pressed image is not dragged.
 */
package com.dalvelia.web.usecases.client.internal.baby.handler;

import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;

public class NoDragHandler implements MouseDownHandler {

	@Override
	public void onMouseDown(MouseDownEvent event) {
		event.preventDefault();
	}

}
