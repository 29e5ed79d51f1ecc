package com.dalvelia.web.lib.portal.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;

/**
 * One row of a list page. Subclasses fill cont; an inline editor of type T may be shown next to it
 * (edit), opened by showEdit, which a click on the entry as a handler calls.
 */
public abstract class Entry<T> extends FlowPanel implements ClickHandler {

	protected FlowPanel cont = new FlowPanel();

	protected T edit;

	public Entry() {
		setStylePrimaryName("entry");
		cont.setStylePrimaryName("entry-cont");
		add(cont);
	}

	/**
	 * Identifies the entry within its list, so a refreshed list can keep the widgets of entries
	 * that stay.
	 */
	public abstract String getKey();

	/**
	 * Refills the entry from one JSON object of a query answer; entries that are not refilled
	 * ignore it.
	 */
	public void update(JSONObject info) {
	}

	/**
	 * True when the entry overlaps the vertical band fromY to toY (absolute pixels). A hidden entry
	 * reports top 0 and height 0, so it counts as off screen.
	 */
	public boolean isOnScreen(int fromY, int toY) {
		int top = getAbsoluteTop();
		int bottom = top + getOffsetHeight();
		return bottom > fromY && top < toY;
	}

	public void onClick(ClickEvent event) {
		showEdit();
	}

	protected void showEdit() {
	}
}
