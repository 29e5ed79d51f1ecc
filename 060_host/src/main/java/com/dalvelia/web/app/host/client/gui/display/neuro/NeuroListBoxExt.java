/*
 * Combines a NeuroListBox with two square step buttons at its right edge and lays them out again
 * on every resize. btnInc moves the selection to the previous item and btnDec to the next. Both
 * buttons stop at the ends and notify the listener through the list box's fire, with null info.
 * moveSelectedIndex instead clamps a multi-step move and passes its own info. The remaining
 * methods delegate to the list box.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.ResizeLayoutPanel;

public class NeuroListBoxExt extends ResizeLayoutPanel {
	
	private AbsolutePanel panel;
	private NeuroListBox listBox;
	private NeuroButton btnInc;
	private NeuroButton btnDec;

	public NeuroListBoxExt() {
		setStylePrimaryName("neuro-listbox-ext");
		panel = new AbsolutePanel();
		add(panel);
		
		listBox = new NeuroListBox();
		panel.add(listBox);
		btnInc = new NeuroButton();
		btnInc.setStylePrimaryName("gwt-ListBox neuro-listbox-button-inc");
		panel.add(btnInc);
		btnDec = new NeuroButton();
		btnDec.setStylePrimaryName("gwt-ListBox neuro-listbox-button-dec");
		panel.add(btnDec);
		btnInc.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				int ind = listBox.getSelectedIndex();
				// At the first item the click is ignored, so no event fires.
				if (ind == 0) return;
				ind--;
				listBox.setSelectedIndex(ind);
				fire();
			}
		});
		btnDec.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				int ind = listBox.getSelectedIndex();
				// At the last item the click is ignored, so no event fires.
				if (ind == listBox.getItemCount()-1) return;
				ind++;
				listBox.setSelectedIndex(ind);
				fire();
			}
		});
		addResizeHandler(new ResizeHandler() {
			@Override
			public void onResize(ResizeEvent event) {
				layout();
			}
		});
	}
	
	public NeuroListBox getListBox() {
		return listBox;
	}

	public NeuroListBox.Listener getListener() {
		return listBox.getListener();
	}

	public void setListener(NeuroListBox.Listener listener) {
		listBox.setListener(listener);
	}


	public void clear() {
		listBox.clear();
	}

	public void addItem(String item) {
		listBox.addItem(item);
	}

	public void addItem(String item, String value) {
		listBox.addItem(item, value);
	}

	public String getSelectedValue() {
		return listBox.getSelectedValue();
	}

	public String getSelectedItemText() {
		return listBox.getSelectedItemText();
	}

	public int getSelectedIndex() {
		return listBox.getSelectedIndex();
	}

	public void setSelectedIndex(int index) {
		listBox.setSelectedIndex(index);
	}

	/**
	 * Moves the selected index about nSteps and
	 * makes sure it keeps inside the available indices.
	 * Uses the listener.
	 * @param nSteps
	 * @param info May be null.
	 */
	public void moveSelectedIndex(int nSteps, Object info) {
		// The target index is clamped to the item range. For example, with 5 items, index 3 and
		// nSteps=+4, the target 7 becomes 4. The listener is called only if the index actually
		// changed, and it is called directly, so a listener must be set.
		int ind = getSelectedIndex() + nSteps;
		if (ind<0) ind=0;
		if (ind>=getItemCount()) ind = getItemCount()-1;
		if (ind!=getSelectedIndex()) {
			setSelectedIndex(ind);
			getListener().onSelect(getListBox(), info);
		}	
	}

	public int getItemCount() {
		return listBox.getItemCount();
	}

	public String getValue(int index) {
		return listBox.getValue(index);
	}

	public String getItemText(int index) {
		return listBox.getItemText(index);
	}

	/**
	 * The panel height is used as the button size. With w=200 and h=24, the list box is 152 px
	 * wide and the buttons sit at x=152 and x=176.
	 */
	private void layout() {
		int w = getOffsetWidth();
		int h = getOffsetHeight();
		listBox.setPixelSize(w-h*2, h);
		btnInc.setPixelSize(h, h);
		btnDec.setPixelSize(h, h);
		panel.setWidgetPosition(btnInc, w-h*2, 0);
		panel.setWidgetPosition(btnDec, w-h, 0);
	}
	
	private void fire() {
		listBox.fire();
	}

}
