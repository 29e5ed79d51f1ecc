package com.dalvelia.osgi;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read access to one element of an extension in the extension registry.
 */
public class OSGIAccess {

	private static final Logger Log = LoggerFactory.getLogger(OSGIAccess.class);

	protected IConfigurationElement element;

	public OSGIAccess(IConfigurationElement element) {
		this.element = element;
	}

	public String getAttribute(String name) {
		return element.getAttribute(name);
	}

	/**
	 * Creates an instance of the class named by the attribute; null when it can not be created.
	 */
	public Object createExecutable(String attribute) {
		try {
			return element.createExecutableExtension(attribute);
		} catch (CoreException e) {
			Log.error("Can not create '{}' of extension {}", element.getAttribute(attribute), element.getDeclaringExtension().getExtensionPointUniqueIdentifier(), e);
			return null;
		}
	}

	public OSGIAccess[] getChildren(String name) {
		IConfigurationElement[] children = element.getChildren(name);
		OSGIAccess[] access = new OSGIAccess[children.length];
		for (int i = 0; i < children.length; i++) {
			access[i] = new OSGIAccess(children[i]);
		}
		return access;
	}
}
