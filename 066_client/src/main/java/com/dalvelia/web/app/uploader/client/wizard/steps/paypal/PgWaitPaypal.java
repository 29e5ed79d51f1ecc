/*
 * Shows a "Contacting Paypal" notice and asks the server to start a payment for the given code and
 * offer. The server's reply text is treated as the address to go to next, and the whole browser
 * window is sent there. A non-200 status or a transport error only raises an alert, and the page
 * stays on the notice.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.paypal;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;

public class PgWaitPaypal  extends Page {

	/**
	 * Handles the payment request's reply; on success it leaves the application by opening the
	 * returned address in the top-level window.
	 */
	protected class PayCheck implements RequestCallback {
		public PayCheck() {
		}

		public void onResponseReceived(Request request, Response response) {
			// Any status other than 200 stops here, so an error body is never used as a navigation
			// target.
			if (response.getStatusCode() != Response.SC_OK) {
				Window.alert("FAIL2");
				return;
			}
			String gotoUrl = response.getText();
			// "_top" replaces the whole window, including any frame this client runs in, rather
			// than opening a new tab.
			Window.open(gotoUrl, "_top", "");
		}

		public void onError(Request request, Throwable exception) {
			Window.alert("FAIL2");
		}
	}

	public PgWaitPaypal(WizardPanel wiz, String code, String offer, boolean sandbox, boolean has3D) {

		HTML info = new HTML("Contacting Paypal ...");
		info.setStylePrimaryName("uploader-info");
		info.setWidth("100%");
		info.setHeight("50px");
		add(info, 0, 0);

		// The landing page, when set, takes precedence over the current address as the host passed
		// to the server; it comes undecoded from the query, so only the current address is encoded.
		final String host = Wizard.landingPage!=null?Wizard.landingPage:URL.encodeQueryString(Window.Location.getHref());
		// The boolean flags become literal text, so sandbox=true and has3D=false give
		// "&sandbox=true&3d=false"; code and offer are inserted as they arrive.
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET,
				"/upl/cmd/paypal?code=" + code + "&offer=" + offer + "&sandbox="+(sandbox?"true":"false")+"&3d="+(has3D?"true":"false")+"&host=" + host);
		try {
			builder.sendRequest(null, new PayCheck());
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}
}
