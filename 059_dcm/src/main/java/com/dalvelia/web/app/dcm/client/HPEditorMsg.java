/*
 * Default English texts for the hanging editor page, generated by GWT and also retrievable by
 * method name.
 */
package com.dalvelia.web.app.dcm.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface HPEditorMsg extends ConstantsWithLookup 
{
	@DefaultStringValue( "Hanging Editor" )
	String Title();

	@DefaultStringValue( "Title" )
	String titleLabel();

	@DefaultStringValue( "en_EN" )
	String locale();
}
