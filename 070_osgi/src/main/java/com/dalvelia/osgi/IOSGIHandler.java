package com.dalvelia.osgi;

/**
 * Turns one extension of an extension point into its runtime object and the key it is found by.
 */
public interface IOSGIHandler<K, V> {

	V createRuntime(OSGIAccess access);

	K getKey(OSGIAccess access);
}
