package com.dalvelia.web.app.host.client.graphics;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple factory returning the <code>GcPrimitve</code> implementation
 * requested via a symbol.
 *
 */
public class GcPrimitveFactory {

	/**
	 * One shared instance per symbol, so any state a primitive keeps is shared by every caller.
	 */
	protected final static Map<String, GcPrimitive> primitives;
	
	static {
		
		primitives = new HashMap<String, GcPrimitive>();
		
		primitives.put("l", new GcPrimitiveLine());
		primitives.put("t", new GcPrimitiveText());
		primitives.put("c", new GcPrimitiveCircle());
		primitives.put("e", new GcPrimitiveEllipse());
		primitives.put("p", new GcPrimitivePoint());
		primitives.put("s", new GcPrimitiveSvg());
		primitives.put("o", new GcPrimitiveLocalizer());
		primitives.put("a", new GcPrimitiveAngle());
	}
	
	/**
	 * Returns a primitive implementing the given primitive symbol. If the
	 * requested primitive can not be found, <code>null</code> is returned.
	 * @param key the primitive symbol
	 * @return the matching primitive or <code>null</code>
	 */
	public static GcPrimitive getPrimitive(String key) {
		
		// Unknown symbols, including null, give null; callers must check.
		GcPrimitive gp = primitives.get(key);
		
		if (gp != null) {
			
			return gp;
		}
		
		return null;
	}
}
