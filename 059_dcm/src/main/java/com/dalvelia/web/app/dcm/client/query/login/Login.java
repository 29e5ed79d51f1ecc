/*
 * Static holder for one LoginPanel, created on the first login call and attached to whichever
 * container hooks were registered. Each call hands the panel the stored request URL and the
 * caller's callback, so hooks and the last request must be set before login is called.
 */
package com.dalvelia.web.app.dcm.client.query.login;

import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class Login {
	
	protected static VerticalPanel hookVert;
	protected static FlowPanel hookFlow;
	protected static String lastRequest;
	protected static LoginPanel loginPanel;

	public static void addUIHook(VerticalPanel cont) {
		hookVert = cont;
	}

	public static void addUIHook(FlowPanel cont) {
		hookFlow = cont;
	}

	public static void setLastRequest(String req) {
		lastRequest = req;
	}

	/**
	 * Shows the login panel, creating it on first use.
	 * 
	 * @param cb
	 */
	public static void login(RequestCallback cb) {
		if (loginPanel == null) {
			loginPanel = new LoginPanel();
			if (hookVert != null) {
				hookVert.insert(loginPanel, 0);
			}
			if (hookFlow != null) {
				hookFlow.add(loginPanel);
			}
		}
		else {
			loginPanel.show();
		}
		
		loginPanel.setCallback(lastRequest, cb);
	}
	
	/**
	 * Once the panel exists, it was placed at index 0 of the vertical hook (if one was set), so
	 * callers add their own widgets from index 1.
	 */
	public static int getFirstFreeIndex() {
		if (loginPanel == null) { return 0; }
		return 1;
	}
}
