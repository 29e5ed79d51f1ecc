/*
 * Eager singleton holding the servlets declared under the com.dalvelia.servlets.ProxyServlet
 * extension id, each built into a ServletContentInfo by ServletContentOSGIHandler.
 */
package com.dalvelia.servlets;

import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.servlets.internal.ServletContentOSGIHandler;

import java.util.List;

public class ServletContentFactory {

	/* singleton pattern */
	private static final ServletContentFactory instance = new ServletContentFactory();
	public static ServletContentFactory getInstance() {
		return instance;
	}
	
	/* actual code of class */
	protected List<ServletContentInfo> content = OSGIFactory.createExtensionsList("com.dalvelia.servlets.ProxyServlet", new ServletContentOSGIHandler());
	
	/**
	 * The list is built once at class initialization and returned as the same instance on every
	 * call.
	 */
	public List<ServletContentInfo> getServlets() {
		return content;
	}
}
