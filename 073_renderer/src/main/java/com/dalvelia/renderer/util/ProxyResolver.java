package com.dalvelia.renderer.util;

import com.dalvelia.config.IConfig;

/**
 * The url a plugin of the configuration is loaded from.
 */
public class ProxyResolver {

	/**
	 * @param cfg the plugin's settings ("url")
	 */
	public static String resolveUrl(IConfig cfg) {
		return cfg.getString("url");
	}
}
