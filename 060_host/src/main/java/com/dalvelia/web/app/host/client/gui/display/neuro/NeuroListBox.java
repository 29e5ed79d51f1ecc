/*
 * ListBox that turns each change in the page into one onSelect call on an optional listener,
 * passing itself and null info. Only one listener is held, and setListener replaces it.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.ListBox;

public class NeuroListBox extends ListBox {

	protected Listener listener;

	public NeuroListBox() {
		setStylePrimaryName("gwt-ListBox neuro-listbox");
		this.addChangeHandler(new ChangeHandler() {
	        @Override
	        public void onChange(ChangeEvent event) {
	        	fire();
	        }
		});	
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Also called by NeuroListBoxExt after its buttons change the selection in code.
	 */
	protected void fire() {
		if (listener != null) {
			listener.onSelect(this, null);
		}
	}

	public static interface Listener {

		void onSelect(NeuroListBox box, Object object);

	}



}
