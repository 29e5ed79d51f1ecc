package com.dalvelia.web.lib.portal.client.filter.pat;

/** \brief Texts of the patient filter; implemented by the app's translatable constants */
public interface IMsgPatient {

	String FilterPatient();

	/** Caption of the salutation choice. */
	String NameTitle();

	/** Salutation for sex M. */
	String Mr();

	/** Salutation for sex F. */
	String Mrs();

	/** Salutation for sex O. */
	String Div();

	String FamilyName();

	String FirstName();

	String Birthdate();

	/** Display text of the date input format. */
	String PatternDate();
}
