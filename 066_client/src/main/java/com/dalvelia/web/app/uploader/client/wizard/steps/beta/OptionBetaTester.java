/*
 * Orange option panel that, when clicked, switches the wizard to a new PgBetaTest page for the
 * same upload code and offer, where the user can enter a beta code.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.beta;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;

public class OptionBetaTester extends AbsolutePanel implements HasClickHandlers {

	
	/**
	 * Each click builds a fresh PgBetaTest, so no code typed on an earlier instance of that page
	 * is carried over.
	 */
	protected class ChooseTest implements ClickHandler {
		
		protected WizardPanel wiz;
		protected String code;
		protected String offer;
		
		public ChooseTest( WizardPanel wiz, String code, String offer ) {
			super(); 
			this.wiz = wiz;
			this.code = code;
			this.offer = offer;
		}
		
		@Override
		public void onClick(ClickEvent event) {	
			// The beta page receives only wiz, code and offer; any other state from the current
			// page is not passed on.
			wiz.setWizardPage( new PgBetaTest( wiz, code, offer ) );
		}
	}
	
	public OptionBetaTester( WizardPanel wiz, String code, String offer ) {
		setStylePrimaryName( "option-orange" );
		
		HTML info = new HTML( Wizard.Msg.payBetaTester() );
		info.setStylePrimaryName( "option-font" );		
		add( info, 0, 0 );

		addClickHandler( new ChooseTest( wiz, code, offer ) );
	}
	
	
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// Goes through addDomHandler so clicks anywhere on the panel's element reach ChooseTest.
		return addDomHandler(handler, ClickEvent.getType());
	}
}
