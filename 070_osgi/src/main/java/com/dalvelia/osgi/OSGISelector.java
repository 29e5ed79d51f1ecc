package com.dalvelia.osgi;

/**
 * Chooses among the extensions of an extension point.
 */
public interface OSGISelector {

	boolean match(OSGIAccess access);
}
