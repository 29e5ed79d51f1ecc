/*
 * A gallery panel of preset thumbnails for one display set, rebuilt whenever preset notifications
 * arrive through EventComm, with which it registers itself on construction. Each preset becomes a
 * tile whose drag carries a text command naming the preset. Selecting a tile sends a select event
 * with the current display-set number.
 */
package com.dalvelia.web.app.tfeditor.client.gallery;

import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.tfeditor.client.DisplaySetPresets;
import com.dalvelia.web.app.tfeditor.client.EventComm;
import com.dalvelia.web.app.tfeditor.client.IPresetHandler;
import com.dalvelia.web.app.tfeditor.client.Preset;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;
import com.dalvelia.web.lib.shared.client.gui.gallery.Gallery;
import com.dalvelia.web.lib.shared.client.gui.gallery.GalleryElement;

import java.util.List;

public class TFGalleryPanel extends Gallery<GalleryElement> implements
		IPresetHandler {

	/**
	 * Display-set number from the latest preset notification; it is sent with each selection.
	 */
	protected int ds;

	public TFGalleryPanel(AbsolutePanel parent, int topPos) {
		super(parent, topPos);
		this.setStylePrimaryName("gallery-panel");
		EventComm.registerPresetHandler(this);
	}

	@Override
	protected void removeElements() {
		for (int i = 0; i < elements.size(); i++) {
			parent.remove((Widget) elements.get(i));
		}
	}

	@Override
	protected void handleSelected(GalleryElement el) {
		EventComm.sendSelectTFEvent(ds, ((TFGalleryElement) el).getId());
	}

	@Override
	public void notifyPresetAvailable(DisplaySetPresets dsPre) {
		ds = dsPre.getDsNr();
		synchronized (this) {
			// Old tiles are removed from the parent only while attached, and new ones are attached
			// at the end under the same condition.
			if (attached)
				removeElements();

			elements.clear();
			List<Preset> presets = dsPre.getPresetsImg();
			List<Image> images = dsPre.getImages();

			// Presets and images are read as parallel lists by index, so the image list must be at
			// least as long as the preset list. A null image gives the tile its placeholder.
			for (int i = 0; i < presets.size(); i++) {
				final TFGalleryElement e = new TFGalleryElement(presets.get(i),
						images.get(i));
				elements.add(e);
				final String id = e.getId();
				DragStartHandler dragStartHandler = new DragStartHandler() {
					@Override
					public void onDragStart(DragStartEvent event) {

						JSONObject cmd = new JSONObject();
						cmd.put("cmd", new JSONString("preset"));
						cmd.put("id", new JSONString(id));

						try {
							// Drag data is "VA-CMD " followed by a JSON object with cmd "preset"
							// and the tile's id. If the text/plain type is refused, the "text"
							// type is tried instead.
							event.setData("text/plain", "VA-CMD "
									+ cmd.toString());
						} catch (Throwable th) {
							event.setData("text", "VA-CMD " + cmd.toString());
						}
					}
				};
				e.addDomHandler(dragStartHandler, DragStartEvent.getType());
			}

			if (attached)
				this.attachElements();
		}
	}

	@Override
	public void notifyPresetPreview(String preset, Image preview) {
		// Only the first tile whose id matches gets the new preview; an unknown id changes
		// nothing.
		for (int i = 0; i < elements.size(); i++) {
			TFGalleryElement el = (TFGalleryElement)elements.get(i);
			if (preset.equals(el.getId())) {
				el.setImage(preview);
				break;
			}
		}
	}

	/**
	 * Selections and handle updates need no action in this panel.
	 */
	@Override
	public void notifyPresetSelected(String preset) {
	}

	@Override
	public void notifyHandlesUpdated(List<TFAlphaHandle> alphaHandles,
			List<TFColorHandle> colorHandles, int volIdx) {
	}
}
