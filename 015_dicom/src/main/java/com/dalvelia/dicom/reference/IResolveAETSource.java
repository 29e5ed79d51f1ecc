/*
 * Turns an AE title and host name into a resolved AE title.
 */
package com.dalvelia.dicom.reference;

public interface IResolveAETSource {
	
	String resolveAETitle(String aeTitle, String hostName);

}
