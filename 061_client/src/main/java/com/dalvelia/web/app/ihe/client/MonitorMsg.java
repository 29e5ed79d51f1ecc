/*
 * Texts for the monitor page; each annotated default applies when no localized value is supplied.
 */
package com.dalvelia.web.app.ihe.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface MonitorMsg extends ConstantsWithLookup {

	@DefaultStringValue("Monitor")
	String Title();

	@DefaultStringValue("Title")
	String titleLabel();

	@DefaultStringValue("en_EN")
	String locale();

}
