/*
 * Localisable UI strings for the editor with English defaults; ConstantsWithLookup also allows
 * lookup by method name at runtime.
 */
package com.dalvelia.web.app.tfeditor.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface TFMsg extends ConstantsWithLookup {
	@DefaultStringValue("Coloring")
	public String Title();
	
   @DefaultStringValue("Advanced tools")
   public String advanced();
   
   @DefaultStringValue("Modify transparency")
   public String transparency();

	@DefaultStringValue("Modify color")
	public String color();
	
}
