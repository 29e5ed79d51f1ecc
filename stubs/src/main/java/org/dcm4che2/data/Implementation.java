// Stand-in for the dcm4che2 class org.dcm4che2.data.Implementation, written for this project: the
// implementation class UID and version name written into file meta information (PS3.7 D.3.3.2).
package org.dcm4che2.data;

public class Implementation {

	/** A UUID-derived UID (PS3.5 B.2), fixed for this stand-in. */
	private static final String CLASS_UID = "2.25.85300613221082910367202837713775247605";

	private static final String VERSION_NAME = "DCM2STANDIN_1";

	public static String classUID() {
		return CLASS_UID;
	}

	public static String versionName() {
		return VERSION_NAME;
	}
}
