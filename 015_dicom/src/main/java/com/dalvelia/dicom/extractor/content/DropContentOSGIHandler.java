/*
 * Turns each entry of the DropContent extension point into an IDropContent for DropContentFactory,
 * built from the entry's "class" value; getKey always returns null.
 */
package com.dalvelia.dicom.extractor.content;

import com.dalvelia.dicom.extractor.IDropContent;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

/**
 * 
 * Helper Class to access Extensions from the extension point.
 * 
 */
public class DropContentOSGIHandler implements IOSGIHandler<String, IDropContent> {

	public IDropContent createRuntime(OSGIAccess access) {
		// Throws ClassCastException if the configured class does not implement IDropContent.
		return (IDropContent)access.createExecutable("class");
	}

	public String getKey(OSGIAccess access) {
		return null;
	}
}
