package com.dalvelia.web.lib.portal.client.filter.pat;

import com.dalvelia.web.lib.portal.client.CommonApp;

/**
 * Salutation text and icon for a DICOM patient sex code.
 */
public class MsgPatientUtils {

	/**
	 * F, M and O give the salutation; anything else, null included, gives an empty text.
	 */
	public static String genderToText(String sex) {
		if ("M".equals(sex)) {
			return CommonApp.getMsgPatient().Mr();
		}
		if ("F".equals(sex)) {
			return CommonApp.getMsgPatient().Mrs();
		}
		if ("O".equals(sex)) {
			return CommonApp.getMsgPatient().Div();
		}
		return "";
	}

	/**
	 * Icon relative to the app's page; sexes other than M and F get the unknown icon.
	 */
	public static String genderToImage(String sex) {
		if ("M".equals(sex)) {
			return "icons/genderMale.svg";
		}
		if ("F".equals(sex)) {
			return "icons/genderFemale.svg";
		}
		return "icons/genderUnknown.svg";
	}
}
