package com.dalvelia.renderer;

import com.dalvelia.config.ConfigAccess;

/**
 * Whether pan and zoom are done by the client on the rendition (setting
 * "application.localmanipulation" = "true") instead of a new rendering.
 */
public class LocalManipulation {

	protected static Boolean useLocal;

	public static boolean useLocalMani() {
		if (useLocal == null) {
			boolean val = false;
			try {
				val = "true".equals(ConfigAccess.getConfig().getString("application.localmanipulation"));
			} catch (Throwable th) {
				// not configured
			}
			useLocal = val;
		}
		return useLocal;
	}
}
