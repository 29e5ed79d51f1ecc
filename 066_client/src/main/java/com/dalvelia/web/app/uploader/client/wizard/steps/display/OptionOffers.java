/*
 * Row of the three offer cards from OfferFactory, with one shared ChooseOffer handler on each
 * card. A click finds the card from the event source and opens PgPayment with that card's name,
 * the upload code and the 3D flag.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.display;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.pay.PgPayment;

import java.util.ArrayList;
import java.util.List;

public class OptionOffers extends AbsolutePanel {

	/**
	 * Holds the same three cards that are added as children; the handler gets this list too.
	 */
	protected List<Offer> offers;

	protected class ChooseOffer implements ClickHandler {
		
		protected List<Offer> offers;
		protected WizardPanel wiz;
		protected String code;
		protected boolean has3D;
		
		public ChooseOffer( WizardPanel wiz, String code, List<Offer> offers, boolean has3D) {
			super(); 
			this.offers = offers;
			this.wiz = wiz;
			this.code = code;
			this.has3D = has3D;
		}
		
		@Override
		public void onClick(ClickEvent event) {	
						
			Object obj = event.getSource();
			// The source is the Offer the DOM handler was registered on; the instanceof check
			// skips any other source.
			if( obj instanceof Offer ) {
				Offer off = (Offer)obj;
				// Example: a click on the Silver card passes "Silver" to PgPayment as the chosen
				// offer.
				wiz.setWizardPage( new PgPayment( wiz, code, off.getName(), has3D ) );
			}
		}
	}
	
	public OptionOffers( WizardPanel wiz, String code, boolean has3D ) {
		setStylePrimaryName( "option-offers" );
		
		Offer basic = OfferFactory.getInstance().getOffer( "Basic" );
		add( basic, -1, -1 );
		
		Offer silver = OfferFactory.getInstance().getOffer( "Silver" );
		add( silver, -1, -1 );
		
		Offer gold = OfferFactory.getInstance().getOffer( "Gold" );
		add( gold, -1, -1 );
		
		// Capacity 3 matches the three cards added below.
		offers = new ArrayList<Offer>(3);
		offers.add( basic );
		offers.add( silver );
		offers.add( gold );

		basic.setEnabled(true);
		silver.setEnabled(true);
		gold.setEnabled(true);
		
		// One handler instance serves all cards; the event source tells them apart.
		ChooseOffer choose = new ChooseOffer( wiz, code, offers, has3D );
		for( int i = 0; i < offers.size(); i++ )
			offers.get( i ).addClickHandler( choose );
	}
}
