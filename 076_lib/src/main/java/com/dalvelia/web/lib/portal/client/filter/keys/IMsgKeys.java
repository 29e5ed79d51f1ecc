package com.dalvelia.web.lib.portal.client.filter.keys;

/** \brief Texts of the key filter; implemented by the app's translatable constants */
public interface IMsgKeys {

	String FilterKeys();

	String PatientId();

	String AccessionNr();
}
