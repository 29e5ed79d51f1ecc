/*
 * Clickable panel that submits the beta code held by an ICodeSource. It sends the same upload-sp
 * request as the Enter key in CodeFieldBeta and hands the reply to BetaDone. The code is read when
 * the click happens, so it reflects whatever the user has typed up to then.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.beta;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

public class OptionBetaSubmit extends AbsolutePanel implements HasClickHandlers {

	/**
	 * Keeps the page context captured at construction; only the beta code is read fresh from
	 * betaCodeSource on each click.
	 */
	protected class ChooseBetaCode implements ClickHandler {
		
		protected WizardPanel wiz;
		protected String code;
		protected String offer;
		protected ICodeSource betaCodeSource;
		protected Widget back;
		
		public ChooseBetaCode(  WizardPanel wiz, String code, String offer, ICodeSource betaCodeSource, Widget back ) {
			super();
			this.wiz = wiz;
			this.code = code;
			this.offer = offer;
			this.betaCodeSource = betaCodeSource;
			this.back = back;
		}
		
		@Override
		public void onClick(ClickEvent event) {	
			// Example: code "abc", typed "X1" and offer "Basic" give
			// /upl/cmd/upload-sp?id=abc&paymethod=betatester&paycode=X1&offer=Basic.
			RequestBuilder req = new RequestBuilder( RequestBuilder.GET, "/upl/cmd/upload-sp?id=" + code + "&paymethod=betatester&paycode=" + betaCodeSource.getCode() + "&offer=" + offer );
			try {
				// back is passed through so the wrong-code page that BetaDone may open can return
				// to the page that made this option.
				req.sendRequest(null, new BetaDone( wiz, code, betaCodeSource.getCode(), this.back ) );
			} catch (RequestException e) {
				// Only a failure to dispatch ends here; server replies of any status go to
				// BetaDone.
				Window.alert( "FAIL" );
			}
		}
	}
		
	public OptionBetaSubmit( WizardPanel wiz, String code, String offer, ICodeSource betaCodeSource, Widget back ) {
		
		setStylePrimaryName( "option-blue" );
		
		HTML info = new HTML( Wizard.Msg.betaSubmit() );
		info.setStylePrimaryName( "option-font" );		
		add( info, 0, 0 );
		
		// Registered on the whole panel, so a click on the message text also submits.
		addClickHandler( new ChooseBetaCode( wiz, code, offer, betaCodeSource, back ) );
	}
	
	
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// Registers the handler as a DOM handler on the panel's element, which lets a plain
		// AbsolutePanel receive click events.
		return addDomHandler(handler, ClickEvent.getType());
	}
}
