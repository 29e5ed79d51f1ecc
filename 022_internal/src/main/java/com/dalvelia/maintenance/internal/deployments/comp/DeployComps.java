/*
 * Picks a comparator for each file name: names listed in an ignore file get the comparator read
 * from it, and every other name gets byte-exact comparison.
 */
package com.dalvelia.maintenance.internal.deployments.comp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DeployComps {

	protected Map<String, IComp> comps;
	protected IComp fallback = new CompBinary();
	
	public DeployComps(File ignoreFile) {
		try {
			comps = new IgnoreFileParser().readFile(ignoreFile);
		}
		catch (Throwable th) {
			comps = new HashMap<String, IComp>();
			th.printStackTrace();
		}
	}
	
	public String compare(String name, byte[] ref, byte[] other) {
		IComp comp = comps.get(name);
		if (comp != null) return comp.compare(ref, other);
		return fallback.compare(ref, other);
	}

}
