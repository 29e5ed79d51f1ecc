/*
 * Turns each AddonProvider extension into an addon built from its "class" attribute and keyed by
 * its "modality" attribute.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.ui.IAddon;

public class AddonOSGIHandler implements IOSGIHandler<String, IAddon> {

	@Override
	public IAddon createRuntime(OSGIAccess osgiAccess) {
		return (IAddon)osgiAccess.createExecutable("class");
	}
	
	@Override
	public String getKey(OSGIAccess osgiAccess) {
		return osgiAccess.getAttribute("modality");
	}
	
}
