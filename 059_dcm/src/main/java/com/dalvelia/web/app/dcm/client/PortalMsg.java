/*
 * Default English texts for the query portal. Because the interface extends IMsgUi, IMsgPatient
 * and IMsgKeys, one generated instance can act as the message source for each of them, and every
 * text is also reachable by method name.
 */
package com.dalvelia.web.app.dcm.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;
import com.dalvelia.web.lib.portal.client.filter.keys.IMsgKeys;
import com.dalvelia.web.lib.portal.client.filter.pat.IMsgPatient;
import com.dalvelia.web.lib.portal.client.ui.IMsgUi;

/** \brief Title, labels, fonts, colors, tooltips ; translatable */
public interface PortalMsg extends 
ConstantsWithLookup, 

IMsgUi,

IMsgPatient, 

IMsgKeys
{
	/**
	 * Title and Query share the default "Query" but are separate keys, so a translation can word
	 * them differently.
	 */
	@DefaultStringValue( "Query" )
	String Title();

	@DefaultStringValue( "en_EN" )
	String locale();

	@DefaultStringValue( "Yes" )
	String Yes();
	
	@DefaultStringValue( "No" )
	String No();

	@DefaultStringValue( "DD.MM.YYYY" )
	String PatternDate();

	@DefaultStringValue( "HH:MM" )
	String PatternTime();

	@DefaultStringValue( "Patient" )
	String FilterPatient();

	@DefaultStringValue( "Mr." )
	String Mr();
	
	@DefaultStringValue( "Mrs." )
	String Mrs();
	
	@DefaultStringValue( "Div." )
	String Div();
	
	@DefaultStringValue( "Title" )
	String NameTitle();
	
	@DefaultStringValue( "Family name" )
	String FamilyName();
	
	@DefaultStringValue( "First name" )
	String FirstName();
	
	@DefaultStringValue( "Patient sex" )
	String PatientSex();
	
	@DefaultStringValue( "Date of birth" )
	String Birthdate();
	
	@DefaultStringValue( "Patient id" )
	String PatientId();
	
	@DefaultStringValue( "Keys" )
	String FilterKeys();

	@DefaultStringValue( "Accession Nr" )
	String AccessionNr();

	@DefaultStringValue( "Open patient" )
	String ShowPatient();
	
	/**
	 * BackPatient and BackStudies share the default "Back" but stay distinct keys, so each can be
	 * translated on its own.
	 */
	@DefaultStringValue( "Back" )
	String BackPatient();
	
	@DefaultStringValue( "Display study" )
	String DisplayStudy();

	@DefaultStringValue( "More" )
	String ShowAll();
	
	@DefaultStringValue( "Less" )
	String ShowLess();
	
	@DefaultStringValue( "Back" )
	String BackStudies();
	
	@DefaultStringValue( "Query" )
	String Query();
	
}
