// Stand-in for the dcm4che2 class org.dcm4che2.data.UIDDictionary, written for this project: names
// of the UIDs in UID, for messages.
package org.dcm4che2.data;

import java.lang.reflect.Field;

public class UIDDictionary {

	private static final UIDDictionary instance = new UIDDictionary();

	public static UIDDictionary getDictionary() {
		return instance;
	}

	/** "uid - Name" for a UID named in UID, else the UID alone. */
	public String prompt(String uid) {
		for (Field f : UID.class.getFields()) {
			try {
				if (f.get(null).equals(uid))
					return uid + " - " + f.getName();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return uid;
	}
}
