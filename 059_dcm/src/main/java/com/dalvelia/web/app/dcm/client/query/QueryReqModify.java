/*
 * Clickable panel that opens a Chooser next to itself for toggling which parameters are shown,
 * with the changes persisted.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;

import java.util.List;

public class QueryReqModify extends AbsolutePanel implements HasClickHandlers {
	public QueryReqModify(List<IReqParam> params) {
		setStylePrimaryName("query-req-mod");
		addClickHandler(new OpenHandler(this,params));
	}

	private class OpenHandler implements ClickHandler {
		protected Chooser chooser;
		protected AbsolutePanel target;

		public OpenHandler(AbsolutePanel target, List<IReqParam> params) {
			// Built once per handler and reused on every click, so toggled states remain between
			// openings; persist true saves the list after each toggle.
			chooser = new Chooser(params, true);
			this.target = target;
		}

		@Override
		public void onClick(ClickEvent event) {
			chooser.showRelativeTo(target);
		}
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}
}
