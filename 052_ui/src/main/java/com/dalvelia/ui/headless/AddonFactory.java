package com.dalvelia.ui.headless;

import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.ui.IAddon;

import java.util.Map;

/**
 * Responsible for loading and registering Addons. An addon is registered at the extension point
 * "com.dalvelia.ui.AddonProvider" with the properties "class" and "modality".
 */
public class AddonFactory {

	/** The instance */
	protected static final AddonFactory instance = new AddonFactory();
	
	/**
	 * Returns the instance of the factory
	 * @return factory
	 */
	public static AddonFactory getInstance() {
		// Eagerly created, so the addon map is built once when the class loads.
		return instance;
	}
	
	/** Registered addons by modality */
	protected Map<String, IAddon> addons = OSGIFactory.createExtensionsMap("com.dalvelia.ui.AddonProvider", new AddonOSGIHandler());
	
	/**
	 * Retrieve the addon for the specified modality, can be 'null'.
	 * @param mod Modality
	 * @return addon
	 */
	public IAddon getAddon(String mod) {
		// Keys are the "modality" attribute values; an unknown modality gives null.
		return addons.get(mod);
	}
			
}
