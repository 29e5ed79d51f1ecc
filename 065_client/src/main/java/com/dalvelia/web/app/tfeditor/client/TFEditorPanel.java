/*
 * Editor view that stacks a gallery clip holding the control panel above a one-row preset list
 * box. It registers itself with EventComm as preset handler and connects. presetIds is kept
 * index-aligned with the list box items, so a change in the box sends a select event with the
 * stored display set number and the matching id. Incoming preset lists rebuild both lists, and
 * selection notices map an id back to its index. Window resizes are forwarded to the control
 * panel.
 */
package com.dalvelia.web.app.tfeditor.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.OptionElement;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.tfeditor.client.composite.ITFControlPanel;
import com.dalvelia.web.app.tfeditor.client.composite.TFControlPanel;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;
import com.dalvelia.web.app.tfeditor.client.gallery.TFGalleryClip;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a gallery clip holding the control panel on top of a preset selection box. 
 * The selection box uses the HTML <i>select</i> element.
 */
public class TFEditorPanel extends SimplePanel implements ChangeHandler, ResizeHandler, IPresetHandler {

	protected ITFControlPanel controlPanel;
	protected TFGalleryClip clipPanel;
	protected ListBox presets;
	/**
	 * Entry i is the id of list box item i, so both are cleared and refilled together.
	 */
	protected List<String> presetIds;
	/**
	 * Display set number taken from the last preset notification; it stays 0 until one arrives.
	 */
	protected int ds;
	
	public TFEditorPanel(String sId) {
		setStylePrimaryName("plugin-tfeditor");		
		EventComm.setID(sId);
		EventComm.registerPresetHandler(this);

		initialize();
	}

	private synchronized void initialize() {
		VerticalPanel vPan = new VerticalPanel();
		vPan.setStylePrimaryName("internal");
		
		// GWT.create allows deferred binding to substitute another ITFControlPanel implementation.
		controlPanel = (ITFControlPanel)GWT.create(TFControlPanel.class);
		
		clipPanel = new TFGalleryClip(controlPanel);
		clipPanel.setStylePrimaryName("gallery");
		vPan.add(clipPanel);
		
		presetIds = new ArrayList<String>();
		presets = new ListBox();
		presets.setVisibleItemCount(1);
		presets.setStylePrimaryName("presets");
		presets.addStyleName("gwt-ListBox");
		presets.addChangeHandler(this);
		
		vPan.add(presets);
		
		add(vPan);
		
		// Connects with -1 as the display set number, whereas the context menu passes its parsed
		// dsNr.
		EventComm.connect(-1);
	}

	@Override
	public void onResize(ResizeEvent event) {
		controlPanel.onResize();
	}
	
	@Override
	public void onBrowserEvent(Event event) {
		// Same here as in the context menu: browser events are not propagated 
		// further, so a gesture started here doesn't reach outer listeners.
		
		event.stopPropagation();
		// Both calls run before the superclass handles the event.
		event.preventDefault();
		super.onBrowserEvent(event);
	}
	
	@Override
	public void onChange(ChangeEvent event) {
		int selection = presets.getSelectedIndex();
		// -1 means no item is selected.
		if (selection == -1) return;
		String selItem = presetIds.get(selection);
		EventComm.sendSelectTFEvent(ds, selItem);
	}

	@Override
	public void notifyPresetAvailable(DisplaySetPresets dsPre) {
		ds = dsPre.getDsNr();
		List<Preset> presetsImg = dsPre.getPresetsImg();
		String selected = dsPre.getSelected();
		
		presets.clear();
		presetIds.clear();
		
		for (int i = 0; i < presetsImg.size(); i++) {
			Preset preset = presetsImg.get(i);
			presets.addItem(preset.getLabel());
			presetIds.add(preset.getId());
		}
		
		// Set preset descriptions as "title" 
		SelectElement presetsEl = SelectElement.as(presets.getElement());
		NodeList<OptionElement> options = presetsEl.getOptions();
		// Option i belongs to preset i because the emptied box was refilled in list order.
		for (int i = 0; i < options.getLength(); i++) {
			options.getItem(i).setTitle(presetsImg.get(i).getDescr());
		}
		
		// Applies the selected id after the rebuild; otherwise the first option remains shown.
		if (selected != null)
			notifyPresetSelected(selected);
	}

	@Override
	public void notifyPresetPreview(String preset, Image preview) {
	}

	@Override
	public void notifyPresetSelected(String preset) {
		// There is no break, so a duplicated id selects its last occurrence, and an unknown id
		// leaves the selection unchanged.
		for (int i = 0; i < presetIds.size(); i++) {
			if (preset.equals(presetIds.get(i)))  {
				presets.setSelectedIndex(i);
			}
		}
	}

	@Override
	public void notifyHandlesUpdated(List<TFAlphaHandle> alphaHandles,
			List<TFColorHandle> colorHandles, int volIdx) {
	}
	
	@Override
	public void onUnload() {
		EventComm.disconnect();
	}
	
} // end class TFEditorPanel
