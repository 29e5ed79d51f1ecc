package com.dalvelia.modules.internal;

import com.dalvelia.modules.IModule;
import com.dalvelia.osgi.OSGIAccess;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A module as its extension element declares it (attributes "name" and "image", the class path
 * resource of its about image; child elements "module" its sub modules). A declared module is
 * available.
 */
public class DeclaredModule implements IModule {

	protected final String name;
	protected final String image;
	protected final List<IModule> subModules = new ArrayList<IModule>();

	public DeclaredModule(OSGIAccess access) {
		name = access.getAttribute("name");
		image = access.getAttribute("image");
		for (OSGIAccess sub : access.getChildren("module")) {
			subModules.add(new DeclaredModule(sub));
		}
	}

	public String getName() {
		return name;
	}

	public boolean isAvailable() {
		return true;
	}

	public List<IModule> getSubModules() {
		return subModules;
	}

	/**
	 * @return null when the module names no image or it can not be read
	 */
	public byte[] getAboutImage() {
		if (image == null) {
			return null;
		}
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(image)) {
			return (in != null) ? in.readAllBytes() : null;
		} catch (IOException e) {
			return null;
		}
	}
}
