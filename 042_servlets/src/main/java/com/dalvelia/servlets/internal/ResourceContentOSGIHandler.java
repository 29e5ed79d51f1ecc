/*
 * Turns one ProxyResource extension entry into a ResourceContentInfo by copying its path and file
 * attributes, and keys entries by path.
 */
package com.dalvelia.servlets.internal;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.servlets.ResourceContentInfo;

public class ResourceContentOSGIHandler implements IOSGIHandler<String, ResourceContentInfo> {

	@Override
	public ResourceContentInfo createRuntime(OSGIAccess access) {
		ResourceContentInfo info = new ResourceContentInfo();
		info.path = access.getAttribute("path");
		info.file = access.getAttribute("file");
		return info;
	}

	@Override
	public String getKey(OSGIAccess access) {
		return access.getAttribute("path");
	}

}
