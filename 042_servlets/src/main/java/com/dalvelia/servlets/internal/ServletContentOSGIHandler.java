/*
 * Turns one ProxyServlet extension entry into a ServletContentInfo. It reads the path attribute
 * and casts the object that createExecutable builds from the class attribute to Servlet. Entries
 * are keyed by path.
 */
package com.dalvelia.servlets.internal;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.servlets.ServletContentInfo;

import javax.servlet.Servlet;

public class ServletContentOSGIHandler implements IOSGIHandler<String, ServletContentInfo> {

	@Override
	public ServletContentInfo createRuntime(OSGIAccess access) {
		ServletContentInfo info = new ServletContentInfo();
		info.path = access.getAttribute("path");
		info.servlet = (Servlet)access.createExecutable("class");
		return info;
	}
	
	@Override
	public String getKey(OSGIAccess access) {
		return access.getAttribute("path");
	}
}
