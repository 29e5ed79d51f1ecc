package com.dalvelia.modules;

import java.util.List;

/**
 * A module of the program, as the about page lists it.
 */
public interface IModule {

	public String getName();

	public boolean isAvailable();

	public List<IModule> getSubModules();

	/**
	 * @return the image (PNG) the about page shows for the module
	 */
	public byte[] getAboutImage();
}
