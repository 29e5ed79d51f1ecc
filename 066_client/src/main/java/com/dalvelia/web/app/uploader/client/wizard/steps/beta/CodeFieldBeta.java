/*
 * Code entry field for the beta-tester path that submits the typed code when Enter is released. It
 * sends a GET to /upl/cmd/upload-sp with the upload id, paymethod=betatester, the typed code and
 * the offer, and hands the reply to BetaDone, which picks the next page.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.beta;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.CodeField;

public class CodeFieldBeta extends CodeField {

	/**
	 * code is sent as the id parameter and offer as the offer parameter of every request this
	 * field makes.
	 */
	protected String code;
	protected String offer;
	
	public CodeFieldBeta(WizardPanel wiz, String code, String offer, Widget back) {
		super(wiz, back, false );
		this.code = code;
		this.offer = offer;
		// Makes pressing Enter in the field send the same request that OptionBetaSubmit sends on
		// click.
		addKeyUpHandler( new CodeSubmitterOnEnterBeta() );
	}
			
	@Override
	protected boolean check(String enteredUid) {
		// Accepts every entered value, so validity is decided only by the server's reply, which
		// BetaDone reads.
		return true;
	}
	
	protected class CodeSubmitterOnEnterBeta implements KeyUpHandler {
		@Override
		public void onKeyUp(KeyUpEvent event) {
			if( event.getNativeKeyCode() == KeyCodes.KEY_ENTER ) {
				// send request
				RequestBuilder req = new RequestBuilder( RequestBuilder.GET, "/upl/cmd/upload-sp?id=" + code + "&paymethod=betatester&paycode=" + getCode() + "&offer=" + offer );
				try {
					req.sendRequest(null,  new BetaDone( wiz, code, getCode(), back ) );
				} catch (RequestException e) {
					Window.alert( "FAIL" );
				}
			}
		}
	}
}
