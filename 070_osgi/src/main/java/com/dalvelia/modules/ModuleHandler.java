package com.dalvelia.modules;

import com.dalvelia.modules.internal.DeclaredModule;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;

import java.util.List;

/**
 * The modules of the program, declared by the extension point {@value #ExtPt}:
 * <code>&lt;module name="..." image="resource.png"&gt;</code> with nested sub modules of the same form.
 */
public class ModuleHandler {

	protected static final String ExtPt = "com.dalvelia.modules.Module";

	protected static final ModuleHandler instance = new ModuleHandler();

	public static ModuleHandler getInstance() {
		return instance;
	}

	protected List<IModule> modules;

	public synchronized List<IModule> getModules() {
		if (modules == null) {
			modules = OSGIFactory.createExtensionsList(ExtPt, new IOSGIHandler<String, IModule>() {
				public IModule createRuntime(OSGIAccess access) {
					return new DeclaredModule(access);
				}

				public String getKey(OSGIAccess access) {
					return access.getAttribute("name");
				}
			});
		}
		return modules;
	}
}
