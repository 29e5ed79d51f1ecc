/*
 * Holds a button widget together with its icons, its size and an optional property listener, and
 * can lay a progress widget over the button. setProgress with a widget swaps btn for an
 * AbsolutePanel in the button's old place, stacks the button and the progress widget at 0,0 inside
 * it, and parks the button in btnSave. setProgress with null undoes this.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.button;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

public class ResizableButton implements IProgressButton {

	
	/**
	 * This is the widget that sits in the layout: the push button itself, or the wrapper panel
	 * while progress is shown. setIcons and setTooltip cast it to PushButton, so call them only
	 * while no progress is shown.
	 */
	public Widget btn;
	public Widget btnSave;
	public Image enabled;
	public Image hover;
	public int width;
	public int height;
	public IPropertyListener pl;
	public boolean visible = true;
	
	
	/**
	 * Passes the JSON to the listener and returns its answer. Without a listener nothing happens
	 * and the result is false.
	 */
	public boolean updateProperties(JSONObject info) {
		if (pl != null) {
			return pl.updatePropertyListener(info);
		}
		return false;
	}
	
	public void resize(int width, int height){ 
		this.width = width;
		this.height = height;
		this.btn.setSize(width+"px", height+"px");
		this.btn.setPixelSize(width, height);
		if (this.enabled != null) {
			this.enabled.setPixelSize(width, height);
		}
		if (this.hover != null) {
			this.hover.setPixelSize(width, height);			
		}
	}
	
	public void setIcons(Image ena, Image hov) {
		this.enabled = ena;
		this.hover = hov;
		((PushButton)this.btn).getUpFace().setImage(ena);
		((PushButton)this.btn).getUpHoveringFace().setImage(hover);
		// Resizing again applies the current width and height to the new images.
		this.resize(width, height);
	}
	
	public void setTooltip(String tooltip) {
		((PushButton)this.btn).setTitle(tooltip);
	}

	@Override
	public void setProgress(Widget progr) {
		if (progr != null) {
			AbsolutePanel parent = (AbsolutePanel)this.btn.getParent();
			AbsolutePanel pan = new ResizablePanel();
			if (parent != null) {
				int wOff = parent.getWidgetLeft(this.btn);
				int hOff = parent.getWidgetTop(this.btn);
				// The button is swapped for a wrapper panel of the same place, added at the
				// button's left and top position as x and y.
				this.btn.removeFromParent();
				parent.add(pan,wOff,hOff);
			}
			pan.add(this.btn,0,0);
			pan.add(progr,0,0);
			pan.setSize(this.width+"px", this.height+"px");
			this.btnSave = this.btn;
			this.btn = pan;
		} else {
			// Expects an earlier non-null call, because it puts btnSave back in place of the
			// wrapper.
			AbsolutePanel parent = (AbsolutePanel)this.btn.getParent();
			if (parent != null) {
				int wOff = parent.getWidgetLeft(this.btn);
				int hOff = parent.getWidgetTop(this.btn);
				// The wrapper panel is removed and the saved button goes back into the parent,
				// keeping the wrapper's position.
				this.btn.removeFromParent();
				parent.add(this.btnSave,wOff,hOff);
			}
			this.btn = this.btnSave;
			this.btnSave = null;
		}
	}
}
