/*
 * Clickable offer card built from positioned panels. A top panel holds the name as a title, a
 * bottom panel holds the description and price as HTML, and a logo, plus a badge for special
 * offers, sit on the card itself. A cover panel is added when the card is disabled and removed
 * when it is enabled again. Click handlers read the name to learn which offer was chosen.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.display;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;

public class Offer extends AbsolutePanel implements HasClickHandlers, IEnableable {

	/**
	 * Starts true, so the cover is not attached at construction; the first setEnabled(false) adds
	 * it.
	 */
	protected boolean enabled = true;
	protected Widget cover;
	protected String name;

	public Offer( String name, String style, String titleStyle, String text, String price, boolean special ) {
		super();
		this.name = name;
		
		// Overflow is set to visible so child elements that reach past the card's box are not
		// clipped.
		getElement().getStyle().setOverflow( Style.Overflow.VISIBLE );
		setStylePrimaryName( style );
		
		AbsolutePanel top = new AbsolutePanel();
		top.setStylePrimaryName("offer-item-top");
		// AbsolutePanel treats -1, -1 as no explicit position, so each child's placement comes
		// from its CSS class.
		add( top, -1, -1 );
		
		AbsolutePanel stripe = new AbsolutePanel();
		stripe.setStylePrimaryName("offer-item-stripe");
		add( stripe, -1, -1 );

		AbsolutePanel bottom = new AbsolutePanel();
		bottom.setStylePrimaryName("offer-item-bottom");
		add( bottom, -1, -1 );

		Image logo = new Image( "icons/logo_white_border.svg" );
		logo.setStylePrimaryName("offer-item-logo");
		add( logo, -1, -1 );
		
		// The name is shown as plain text, while text and price are parsed as HTML.
		Label title = new Label( name );
		title.setStylePrimaryName( titleStyle );
		top.add( title, -1, -1 );

		HTML content = new HTML( text );		
		content.setStylePrimaryName("offer-item-content");
		bottom.add( content, -1, -1 );

		HTML value = new HTML(price);		
		value.setStylePrimaryName("offer-item-price");
		bottom.add( value, -1, -1 );

		if( special ) {
			
			// Only cards built with special set to true get this badge; in OfferFactory that is
			// Silver alone.
			Image special_img = new Image( "icons/specialOffer.svg" );
			special_img.setStylePrimaryName("offer-item-special");
			add( special_img, -1, -1 );
		}
		
		// Created once and reused on every disable; it is not in the card until setEnabled(false)
		// is called.
		cover = new AbsolutePanel();
		cover.setStylePrimaryName("offer-item-cover" );
	}
	
	
	
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Acts only on a change of state, so the cover is never added twice. Example:
		// setEnabled(false) called twice adds it once, and a later setEnabled(true) removes it.
		if( this.enabled && !enabled ) add( cover );
		else if( !this.enabled && enabled ) remove( cover );
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getName() {
		return name;
	}
}
