/*
 * Default English labels for a login form, translatable and retrievable by method name through
 * ConstantsWithLookup.
 */
package com.dalvelia.web.app.dcm.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface LoginMsg extends ConstantsWithLookup 
{
	@DefaultStringValue( "Username" )
	String UserName();
		
	@DefaultStringValue( "Password" )
	String Password();

	@DefaultStringValue( "Login" )
	String Login();
}
