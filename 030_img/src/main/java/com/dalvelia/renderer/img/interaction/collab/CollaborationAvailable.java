/*
 * Availability check for the collaboration tool, set up through ToolsAvailable with the key
 * "collaboration" and the flag true.
 */
package com.dalvelia.renderer.img.interaction.collab;

import com.dalvelia.renderer.gui.ToolsAvailable;

public class CollaborationAvailable extends ToolsAvailable {

	public CollaborationAvailable() {
		super("collaboration", true);
	}
}
