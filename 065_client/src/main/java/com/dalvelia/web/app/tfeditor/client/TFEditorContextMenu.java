/*
 * Panel sized to the whole window that hosts a disc gallery for one display set. The gallery is
 * created lazily once a size is known, from the constructor, the first positive resize, or as a
 * 0×0 fallback on attach. EventComm connects with the display set number only at that point.
 * Context menu, scroll and wheel events are swallowed, and EventComm disconnects on unload.
 */
package com.dalvelia.web.app.tfeditor.client;

import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.tfeditor.client.gallery.TFGalleryDisc;

public class TFEditorContextMenu extends AbsolutePanel implements ResizeHandler {

	protected TFGalleryDisc galleryPanel;
	protected int dsNr;
	
	public TFEditorContextMenu(String sId, int width, int height, int dsNr) {
		
		setSize(width + "px", height + "px");
		this.dsNr = dsNr;

		EventComm.setID(sId);

		// With a zero or negative size, creation waits for onResize or onAttach.
		if (width > 0 && height > 0)
			initialize(width, height);
		
		sinkEvents(Event.ONCONTEXTMENU);
	}
	
	private void initialize(int width, int height) {
		galleryPanel = new TFGalleryDisc(width, height, this);
		add(galleryPanel, 0, 0);
		EventComm.connect(dsNr);
	}
	
	@Override
	public void onAttach() {
		super.onAttach();
		
		// If no positive size arrived before attach, a 0×0 gallery is created so that
		// attachElements below always has a target.
		if (galleryPanel == null)
			initialize(0, 0);
		
		galleryPanel.attachElements();
	}
	
	@Override
	public void onResize(ResizeEvent event) {
		int width = event.getWidth();
		int height = event.getHeight();
		
		// Only the first positive resize creates the gallery; later ones only resize it.
		if (galleryPanel == null && width > 0 && height > 0)
			initialize(width, height);
		
		setSize(width + "px", height + "px");
		
		if (galleryPanel != null)
			galleryPanel.resize(width, height);		
	}
	
	@Override
	public void onBrowserEvent(Event event) {
		super.onBrowserEvent(event);
		
		if (Event.ONCONTEXTMENU != event.getTypeInt() && Event.ONSCROLL != event.getTypeInt() &&
				Event.ONMOUSEWHEEL != event.getTypeInt() &&
				!"DOMMouseScroll".equals(event.getType())) return;
		
		// Context menu, scroll and mouse wheel events are swallowed here so that
		// they don't propagate further and scroll the web page instead.
		event.stopPropagation();
		event.preventDefault();		
	}
	
	@Override
	public void onUnload() {
		EventComm.disconnect();
	}

}
