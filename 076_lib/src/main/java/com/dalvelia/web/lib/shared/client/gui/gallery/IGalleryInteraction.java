package com.dalvelia.web.lib.shared.client.gui.gallery;

/**
 * Connects the mouse events of a clip panel with its gallery.
 */
public interface IGalleryInteraction {

	public void register(ClipPanel panel, Gallery<?> gallery);
}
