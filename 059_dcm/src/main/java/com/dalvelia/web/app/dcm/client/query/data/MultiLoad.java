/*
 * A clickable panel that drives a two-click multi-selection. The first click arms it and asks the
 * handler to collect with null, which only makes the checkboxes visible. The second click disarms
 * it, gathers the checked items into a MultiInfo and, if anything was found, opens a display
 * window and loads the gathered tree into it. Nodes read the armed flag through isCharged.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.query.display.DisplayRequest;

/**
 * Multi load control
 */
public class MultiLoad extends AbsolutePanel implements HasClickHandlers,IMulti {

	/**
	 * Static counter shared by every instance and appended to the session id, so each load gets
	 * its own window id: sId "s1" gives "s1-mu-0", then "s1-mu-1".
	 */
	protected static int unique = 0;

	/**
	 * True between the first and second click.
	 */
	protected boolean charged = false;

	public MultiLoad(String sId,IMultiHandler muHan) {
		setStylePrimaryName("query-ser-oneup-show");
		setTitle("Load multiple instances");
		addClickHandler(new MultiLoadHandler(sId,muHan));
	}

	@Override
	public boolean isCharged() {
		return charged;
	}

	protected class MultiLoadHandler implements ClickHandler {
		protected String sId;
		protected IMultiHandler muHan;
		public MultiLoadHandler(String sId,IMultiHandler muHan) {
			this.sId = sId;
			this.muHan = muHan;
		}
		public void onClick(ClickEvent event) {
			// First click: arm the control and pass null, so handlers only refresh their
			// visibility and gather nothing.
			if (!charged) {
				charged = true;
				setStylePrimaryName("query-sty-show");
				muHan.collect(null);
				return;
			}
			// Second click: disarm before collecting, so each node's collect sees isCharged false
			// and hides its checkbox while still adding its selection.
			setStylePrimaryName("query-ser-oneup-show");
			charged = false;
			MultiInfo mul = new MultiInfo();
			muHan.collect(mul);

			if (mul.tree.size() == 0) return; // nothing selected

			String sopClasses = mul.getSOPClasses();
			String loc = mul.getSingleLoc();
			JSONObject tree = mul.getDataTree();

			// The counter advances only after a non-empty load, so an empty selection uses up no
			// number.
			String ssId = sId + "-mu-" + unique;

			DisplayRequest.openWindow(ssId);
			DisplayRequest.loadDataMul(ssId,loc,tree,null,sopClasses);
			unique++;
		}
	}

	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler,ClickEvent.getType());
	}

}
