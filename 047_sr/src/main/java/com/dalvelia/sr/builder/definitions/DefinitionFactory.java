/*
 * Singleton holding every template definition parsed from the /tids.xml resource when the class
 * initializes, looked up by template id. get returns null for an unknown id.
 */
package com.dalvelia.sr.builder.definitions;

import java.util.Map;

public class DefinitionFactory {
	protected static final DefinitionFactory instance = new DefinitionFactory();
	public static DefinitionFactory getInstance() { return instance; }
	
	protected Map<String, Definition> tids = new DefinitionParser().read(DefinitionFactory.class.getResourceAsStream("/tids.xml"));
	
	public Definition get(String id) {
		return tids.get(id);
	}
}
