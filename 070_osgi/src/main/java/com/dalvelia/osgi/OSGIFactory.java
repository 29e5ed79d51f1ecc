package com.dalvelia.osgi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Creates the runtime objects of the extensions of an extension point, in the order the registry
 * holds them.
 */
public class OSGIFactory {

	protected static List<OSGIAccess> getExtensions(String extPt) {
		List<OSGIAccess> access = new ArrayList<OSGIAccess>();
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null) {
			return access;
		}
		for (IConfigurationElement element : registry.getConfigurationElementsFor(extPt)) {
			access.add(new OSGIAccess(element));
		}
		return access;
	}

	public static <K, V> List<V> createExtensionsList(String extPt, IOSGIHandler<K, V> handler) {
		List<V> list = new ArrayList<V>();
		for (OSGIAccess access : getExtensions(extPt)) {
			V runtime = handler.createRuntime(access);
			if (runtime != null) {
				list.add(runtime);
			}
		}
		return list;
	}

	public static <K, V> Map<K, V> createExtensionsMap(String extPt, IOSGIHandler<K, V> handler) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		for (OSGIAccess access : getExtensions(extPt)) {
			V runtime = handler.createRuntime(access);
			if (runtime != null) {
				map.put(handler.getKey(access), runtime);
			}
		}
		return map;
	}

	public static <K, T> List<T> createSortedExtensionsList(String extPt, IOSGIHandler<K, OSGISorting<T>> handler) {
		List<OSGISorting<T>> sorting = createExtensionsList(extPt, handler);
		Collections.sort(sorting);
		List<T> list = new ArrayList<T>(sorting.size());
		for (OSGISorting<T> s : sorting) {
			list.add(s.getObject());
		}
		return list;
	}

	/**
	 * Hands every extension to the handler, which keeps what it needs itself.
	 */
	public static <K, V> void handleExtensions(String extPt, IOSGIHandler<K, V> handler) {
		for (OSGIAccess access : getExtensions(extPt)) {
			handler.createRuntime(access);
		}
	}

	public static Object createSingleExtension(String extPt) {
		return createSingleExtension(extPt, null);
	}

	/**
	 * Creates the "class" of the first extension the selector matches; null when none does.
	 */
	public static Object createSingleExtension(String extPt, OSGISelector selector) {
		for (OSGIAccess access : getExtensions(extPt)) {
			if (selector == null || selector.match(access)) {
				return access.createExecutable("class");
			}
		}
		return null;
	}
}
