/*
 * Handles the server's reply to a beta-code submission by picking the next wizard page. A 404
 * status opens the wrong-code page and carries the upload code, the entered beta code and the back
 * widget into it. Any other status opens the display page with null in the place OptionDisplay
 * uses for its secure value, and with true for the 3D flag.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.beta;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.display.PgDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.wrongbeta.PgWrongBetaCode;

public class BetaDone implements RequestCallback {

	protected WizardPanel wiz;
	protected String code;
	protected String betaCode;
	protected Widget back;

	public BetaDone(WizardPanel wiz, String code, String betaCode, Widget back ) {
		super();
		this.wiz = wiz;
		this.code = code;
		this.betaCode = betaCode;
		this.back = back;
	}
		
	@Override
	public void onResponseReceived(Request request, Response response) {
		// Only 404 counts as a rejected code; any other status code falls through to the display
		// page.
		if( response.getStatusCode() == 404 ) {
			wiz.setWizardPage( new PgWrongBetaCode( wiz, code, betaCode, back ));
		}
		else {
			wiz.setWizardPage(  new PgDisplay( wiz, code, null, true ));
		}
	}
	
	@Override
	public void onError(Request request, Throwable exception) {
		// Called when the request fails without a reply; it shows an alert and leaves the current
		// wizard page in place.
		Window.alert( "FAIL2" );
	}
}
