/*
 * Declares the localized strings for the Baby module. GWT generates the implementation at compile
 * time and uses each @DefaultMessage text when a locale gives no translation.
 */
package com.dalvelia.web.usecases.client;

import com.google.gwt.i18n.client.Messages;

/**
 * Language resource bundle
 */
public interface BabyMsg extends Messages {
	@DefaultMessage("All volumetric data")
	String promo0();

	@DefaultMessage("Use the mouse buttons to rotate the image. Hold the button and move the mouse.")
	String dispHelp1();

	@DefaultMessage("This is the helptext for the gallery.")
	String galleryHelp1();

	@DefaultMessage("Save image")
	String cameraSave();

	@DefaultMessage("Save")
	String save();

	@DefaultMessage("Cancel")
	String cancel();
	
	@DefaultMessage("Press the Start a new Capture Session Button. Rotate and move the image.")
	String CaptureHelp();

}
