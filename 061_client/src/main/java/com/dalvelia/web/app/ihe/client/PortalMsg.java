/*
 * Texts for the portal page; each annotated default applies when no localized value is supplied.
 */
package com.dalvelia.web.app.ihe.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface PortalMsg extends ConstantsWithLookup {

	@DefaultStringValue("Portal")
	String Title();

	@DefaultStringValue("Title")
	String titleLabel();

	@DefaultStringValue("en_EN")
	String locale();

}
