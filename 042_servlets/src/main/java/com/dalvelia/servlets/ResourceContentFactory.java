/*
 * Eager singleton holding the static resources declared under the
 * com.dalvelia.servlets.ProxyResource extension id, each built into a ResourceContentInfo by
 * ResourceContentOSGIHandler.
 */
package com.dalvelia.servlets;

import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.servlets.internal.ResourceContentOSGIHandler;

import java.util.List;

public class ResourceContentFactory {

	/* singleton pattern */
	private static final ResourceContentFactory instance = new ResourceContentFactory();
	public static ResourceContentFactory getInstance() {
		return instance;
	}
	
	/* actual code of class */
	protected List<ResourceContentInfo> content = OSGIFactory.createExtensionsList("com.dalvelia.servlets.ProxyResource", new ResourceContentOSGIHandler());
	
	/**
	 * The list is built once at class initialization and returned as the same instance on every
	 * call.
	 */
	public List<ResourceContentInfo> getResources() {
		return content;
	}
}
