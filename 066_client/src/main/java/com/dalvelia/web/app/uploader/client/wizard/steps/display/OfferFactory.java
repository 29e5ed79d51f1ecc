/*
 * Singleton that builds the three known offer cards, Basic, Silver and Gold, each with fixed text,
 * a default layout style, a title style and price HTML from getPrice. Names are matched exactly
 * and case-sensitively; any other name, or null, yields null from both methods.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.display;

public class OfferFactory {

	protected static OfferFactory instance = new OfferFactory();
	
	public static OfferFactory getInstance() {
		return instance;
	}

	public Offer getOffer( String offer ) {
		// With no style given, each offer falls back to its own position class: left, center or
		// right.
		return getOffer( offer, null );
	}

	public Offer getOffer( String offer, String style ) {
		
		// Putting the constant first makes a null offer return null instead of throwing.
		if( "Basic".equals( offer ) ) {
			return new Offer( "Basic", style != null ? style : "offer-item-left", "offer-item-title-basic", "24/7 www access<BR>10 hours usage<BR>valid 3 months", getPrice( offer ), false );
		}	
		else if( "Silver".equals( offer ) ) {
			// Silver is the only offer built with the special flag, so only its card shows the
			// badge.
			return new Offer( "Silver", style != null ? style : "offer-item-center", "offer-item-title-silver", "24/7 www access<BR><b>unlimited</b> usage<BR>valid 6 months", getPrice( offer ), true );
		}
		else if( "Gold".equals( offer ) ) {
			return new Offer( "Gold", style != null ? style : "offer-item-right", "offer-item-title-gold", "24/7 www access<BR><b>unlimited</b> usage<BR>valid <b>1 year</b>", getPrice( offer ), false	);
		}	
		return null;
	}

	/**
	 * Returns the price as HTML with the euro entity and superscripted cents, using the same exact
	 * names as getOffer.
	 */
	public String getPrice( String offer ) {
		if( "Basic".equals( offer ) ) {
			return "&euro; 7<sup><font size=\"-1\">99</font></sup>";
		}	
		else if( "Silver".equals( offer ) ) {
			return "&euro; 9<sup><font size=\"-1\">99</font></sup>";
		}
		else if( "Gold".equals( offer ) ) {
			return "&euro; 14<sup><font size=\"-1\">99</font></sup>";
		}	
		return null;
	}
}
