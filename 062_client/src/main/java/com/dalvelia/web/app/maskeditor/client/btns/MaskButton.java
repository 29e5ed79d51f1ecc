/*
 * Base for the mask editor's buttons. Each button handles its own clicks and registers with
 * EventComm for mask notices. It stays disabled until a notice brings a non-empty mask list, and
 * it remembers the selected mask id so subclasses can send it from onClick.
 */
package com.dalvelia.web.app.maskeditor.client.btns;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.maskeditor.client.DisplaySetMasks;
import com.dalvelia.web.app.maskeditor.client.EventComm;
import com.dalvelia.web.app.maskeditor.client.IMasksHandler;
import com.dalvelia.web.app.maskeditor.client.Mask;

import java.util.List;

public abstract class MaskButton extends Button implements ClickHandler, IMasksHandler {

    protected String selected;

    public MaskButton(String label, String title) {
	super(label);

	// The button is its own click handler, so subclasses only need to supply onClick.
	this.addClickHandler(this);
	this.setTitle(title);
	this.setStylePrimaryName("button"); // rest will be handled
	// throughout styles
	this.addStyleName("gwt-Button"); // generic style to use

	EventComm.registerMaskHandler(this);

	// The button stays disabled until notifyMasksAvailable reports at least one mask.
	this.setEnabled(false); // disable immediately after create
    }

    /**
     * @see IMasksHandler
     */
    public void notifyMasksAvailable(DisplaySetMasks dsMasks) {
	if (dsMasks == null) {
	    this.setEnabled(false);
	    return; // no masks at all
	}

	// The selection is stored even when the list is empty, and it may be null if the notice
	// carries none.
	selected = dsMasks.getSelected();
	List<Mask> masks = dsMasks.getMasks();

	if (masks.isEmpty()) {
	    this.setEnabled(false);
	} else {
	    this.setEnabled(true);
	}
    }

    /**
     * @see IMasksHandler
     */
    public void notifyPresetPreview(String preset, Image preview) {

    }

    /**
     * @see IMasksHandler
     */
    public void notifyMaskSelected(String maskId) {

    }
}
