package com.dalvelia.web.app.uploader.client.wizard.steps.preview;

/**
 * Receives whether any gallery entry supports 3D.
 */
public interface IHas3DInfo {
	void has3D(boolean has3D);
}
