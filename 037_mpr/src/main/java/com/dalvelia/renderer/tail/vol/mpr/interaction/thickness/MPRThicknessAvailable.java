package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.gui.ToolsAvailable;

/**
 * Class that indicates that thickness tools for the MPR renderer should be setup in the 
 * GUI.
 * 
 *
 */
public class MPRThicknessAvailable extends ToolsAvailable {

	public MPRThicknessAvailable() {
		// Registers the thickness tools under the key "thickmpr".
		super("thickmpr", true);
	}

}
