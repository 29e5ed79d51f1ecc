/*
 * Registers the bone removal tool under the key "boneremoval", passing false to its base.
 */
package com.dalvelia.seg.interaction;

import com.dalvelia.renderer.gui.ToolsAvailable;

public class BoneRemovalAvailable extends ToolsAvailable {

	public BoneRemovalAvailable() {
		super("boneremoval",  false);
	}
	
}
