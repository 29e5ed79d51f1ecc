/*
 * Shows the count of open associations and toggles a popup that lists them. A click anywhere on
 * the panel removes an open popup; if none is shown, it requests "info" for source "ass". The
 * reply builds an AssociationsPopup, which is added inside this panel. The popup field is the
 * shared state: it is non-null while a popup is attached, and both the outer handler and the
 * popup's own handler clear it when removing it.
 */
package com.dalvelia.web.app.ihe.client.monitor.telemetry;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.ihe.client.monitor.comm.IMonitorResponseHander;
import com.dalvelia.web.app.ihe.client.monitor.comm.MonitorRequest;
import com.dalvelia.web.app.ihe.client.monitor.comm.MonitorRequestCallback;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class DispTelemetryAssocs extends FlowPanel implements ClickHandler, IMonitorResponseHander, HasClickHandlers {

	protected Label txt = new Label();
	protected AssociationsPopup popup = null;

	public DispTelemetryAssocs() {
		setStylePrimaryName("telem-item-ass");
		Label cap;
		add(cap = new Label("Assocs"));
		cap.setStylePrimaryName("telem-cap");
		txt.setStylePrimaryName("telem-txt");
		add(txt);

		// Registered on the whole panel through the DOM handler below, since FlowPanel offers no
		// click registration of its own.
		addClickHandler(this);
	}

	public void updateTelemetry(JSONObject tel) {
		try {
			double load = tel.get("ass").isNumber().doubleValue();

			// The count is truncated to int, so 3.0 shows "3".
			txt.setText("" + (int) load);
		}
		catch (Throwable th) {
			txt.setText("N/A");
		}
	}

	@Override
	public void onClick(ClickEvent event) {
		if (popup != null) {
			remove(popup);
			popup = null;
		}
		else {
			try {
				MonitorRequest.call("info", "src=ass", new MonitorRequestCallback(this));
			}
			catch (RequestException e) {
				ConsoleLog.log(Level.SEVERE, "Request failed: " + e.toString());
			}
		}
	}

	/**
	 * IMonitorResponseHander implementation
	 */
	@Override
	public void handleSuccess(JSONObject resp) {
		ConsoleLog.log(Level.INFO, resp.toString());
		// A popup is built even if the reply lacks the expected fields; it then holds only the
		// lines parsed before the failure.
		popup = new AssociationsPopup(resp);
		add(popup);
	}

	@Override
	public void handleError(Status type) {
	}

	@Override
	public void handleAlways() {
	}

	/**
	 * HasClickHandlers implementation
	 */
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}

	/************************************************************************
	 * Inner classes
	 ***********************************************************************/
	protected class AssociationsPopup extends VerticalPanel implements ClickHandler, HasClickHandlers {
		public AssociationsPopup(JSONObject resp) {
			setStylePrimaryName("telem-popup");
			addClickHandler(this);
			try {
				// Expects resp.ass.open to be an array of objects with a boolean "out" and strings
				// "cin" and "ced"; each entry becomes a line such as "(OUT)  A -> B".
				JSONObject assocs = resp.get("ass").isObject();
				JSONArray opens = assocs.get("open").isArray();

				for (int i = 0; i < opens.size(); i++) {
					JSONObject open = opens.get(i).isObject();

					String mod = open.get("out").isBoolean().booleanValue() ? "OUT" : "IN";
					String cin = open.get("cin").isString().stringValue();
					String ced = open.get("ced").isString().stringValue();

					add(new Label("(" + mod + ")  " + cin + " -> " + ced));
				}
			}
			catch (Throwable th) {
				ConsoleLog.log(Level.SEVERE, th.toString());
			}
		}

		/**
		 * ClickHandler implementation
		 */
		@Override
		public void onClick(ClickEvent event) {
			// Stopping propagation keeps the outer panel's handler from seeing this click;
			// otherwise, with popup already null, it would send a fresh request and reopen the
			// popup.
			event.stopPropagation();
			DispTelemetryAssocs.this.remove(popup);
			popup = null;
		}

		/**
		 * HasClickHandlers implementation
		 */
		@Override
		public HandlerRegistration addClickHandler(ClickHandler handler) {
			return addDomHandler(handler, ClickEvent.getType());
		}
	}
}
