/*
 * Declares the four localized promotional captions for the Usecases module, with English defaults
 * used when a locale has no translation.
 */
package com.dalvelia.web.usecases.client;

import com.google.gwt.i18n.client.Messages;

/**
 * Language resource bundle of localized strings
 */
public interface UsecasesMsg extends Messages {
	@DefaultMessage("All volumetric data")
	String promo0();

	@DefaultMessage("Realistic shadow display")
	String promo1();

	@DefaultMessage("Interactive volume cutting")
	String promo2();

	@DefaultMessage("High quality rendering")
	String promo3();

}
