package com.dalvelia.web.app.series.client;

import com.google.gwt.i18n.client.Constants;
import com.google.gwt.i18n.client.ConstantsWithLookup;

/**
 * Translations for all messages visible to the user.
 */
public interface SeriesMsg extends ConstantsWithLookup {
	/**
	 * This text is used when no localized value is defined; it becomes the plug-in panel title.
	 */
	@Constants.DefaultStringValue ("Available Series")
	String Title();

}
