package com.dalvelia.thirdparty.dcm4che2;

import java.util.HashMap;
import java.util.Map;

/**
 * Corrects SOP class UIDs as some systems write them into references: padding is dropped and
 * retired storage classes are replaced by the classes that took their place (PS3.4).
 */
public class SOPClassCorr {

	protected static final Map<String, String> retired = new HashMap<String, String>();

	static {
		// Ultrasound Image Storage (Retired) -> Ultrasound Image Storage
		retired.put("1.2.840.10008.5.1.4.1.1.6", "1.2.840.10008.5.1.4.1.1.6.1");
		// Ultrasound Multi-frame Image Storage (Retired) -> Ultrasound Multi-frame Image Storage
		retired.put("1.2.840.10008.5.1.4.1.1.3", "1.2.840.10008.5.1.4.1.1.3.1");
		// Nuclear Medicine Image Storage (Retired) -> Nuclear Medicine Image Storage
		retired.put("1.2.840.10008.5.1.4.1.1.5", "1.2.840.10008.5.1.4.1.1.20");
	}

	/**
	 * Null stays null.
	 */
	public static String corr(String sopClassUid) {
		if (sopClassUid == null) {
			return null;
		}
		String uid = sopClassUid.replace('\0', ' ').trim();
		String corr = retired.get(uid);
		return corr != null ? corr : uid;
	}
}
