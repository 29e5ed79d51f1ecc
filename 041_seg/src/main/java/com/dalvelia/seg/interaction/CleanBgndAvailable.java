/*
 * Registers the clean-background tool under the key "cleanbackground", passing true to its base.
 */
package com.dalvelia.seg.interaction;

import com.dalvelia.renderer.gui.ToolsAvailable;

public class CleanBgndAvailable extends ToolsAvailable {

	public CleanBgndAvailable() {
		super("cleanbackground",  true);
	}
	
}
