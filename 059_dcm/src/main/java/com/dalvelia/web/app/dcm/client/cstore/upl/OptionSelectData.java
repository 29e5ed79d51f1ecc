/*
 * Shows a clickable option tile that, once the server state holds data, switches the store panel
 * to a new PgStore page when clicked. Until then the tile carries the disabled style and clicks
 * are ignored. The enabled flag is shared between the constructor, setEnabled and the inner click
 * handler, which reads it on every click.
 */
package com.dalvelia.web.app.dcm.client.cstore.upl;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.dcm.client.CStoreMsgWrapper;
import com.dalvelia.web.app.dcm.client.cstore.CStorePanel;
import com.dalvelia.web.app.dcm.client.cstore.sto.PgStore;
import com.dalvelia.web.lib.files.client.IEnableable;

public class OptionSelectData extends AbsolutePanel implements HasClickHandlers, IEnableable {
	
	
	protected boolean enabled = false;
	
	
	/**
	 * Checks the current flag on each click, so the handler need not be replaced when the tile
	 * becomes enabled.
	 */
	protected class ChooseSelect implements ClickHandler {
		protected CStorePanel sto;
		public ChooseSelect(CStorePanel sto) { this.sto = sto; }
		@Override
		public void onClick(ClickEvent event) {
			if (enabled) sto.setPage(new PgStore(sto));
		}
	}
	
	
	public OptionSelectData(CStorePanel sto) {
		
		if (sto.serverState.containsData()) {
			setStylePrimaryName("option-blue");
			enabled = true;
		} else {
			setStylePrimaryName("option-blue-disabled");
		}
		
		HTML info = new HTML(CStoreMsgWrapper.Msg.uploadSelectStore());
		info.setStylePrimaryName("option-font");
		add(info, 0, 0);
		
		// The handler is registered even when the tile starts disabled, so a later
		// setEnabled(true) makes clicks work without registering again.
		addClickHandler(new ChooseSelect(sto));
	}
	
	
	@Override
	public void setEnabled(boolean enabled) {
		// A false argument leaves the style and flag as they are.
		if (enabled) {
			setStylePrimaryName("option-blue");
			this.enabled = true;
		}
	}
	
	
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}
	
	
}
