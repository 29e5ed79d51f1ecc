/*
 * Shows one display area as a labelled widget in an AbsolutePanel and keeps it in step with its
 * DcmObj. The label shows the value under tag 7471619. The widget's box is stored under tag
 * 7471368 as fractions of the parent's size, written by updateContent and read back by updated.
 * Mouse presses go through DsMouseHandler to setInFocus, which reports to the IDsCallback.
 */
package com.dalvelia.web.app.dcm.client.hp.disp.pg;

import com.google.gwt.event.dom.client.HasMouseDownHandlers;
import com.google.gwt.event.dom.client.HasMouseMoveHandlers;
import com.google.gwt.event.dom.client.HasMouseOverHandlers;
import com.google.gwt.event.dom.client.HasMouseUpHandlers;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.IPropertyUpdateHandler;

import java.util.List;

public class DsPanel extends AbsolutePanel implements IPropertyUpdateHandler, IHPContentProvider, HasMouseDownHandlers, HasMouseMoveHandlers, HasMouseUpHandlers, HasMouseOverHandlers {
	protected Label lbl;
	protected DcmObj dcm;
	protected IDsCallback callback;
	public DsPanel(DcmObj dcm, IDsCallback callback) {
		getElement().getStyle().clearPosition();
		// Starting with the focus style means a dropped panel already looks focused when the
		// screen focuses it directly.
		setStylePrimaryName("ds-ed-pg-sc-ds-focus");
		
		this.dcm = dcm;
		this.callback = callback;
		lbl = new Label(dcm.get(Integer.valueOf(7471619)).val().toString());
		lbl.setStylePrimaryName("ds-te-template-lbl");
		add(lbl);
		
		//add handlers
		DsMouseHandler dsMouseHan = new DsMouseHandler(this);
		addMouseDownHandler(dsMouseHan);
		addMouseMoveHandler(dsMouseHan);
		addMouseUpHandler(dsMouseHan);
		addMouseOverHandler(dsMouseHan);
	}
	
	public DcmObj getDcm() {
		return dcm;
	}
	
	/**
	 * The panel must already sit in an AbsolutePanel. Example: a 100 by 60 panel at (200, 150) in
	 * an 800 by 600 parent stores {0.25, 0.25, 0.375, 0.35}.
	 */
	public void updateContent() {
		//get parent size
		AbsolutePanel p = (AbsolutePanel) getParent();
		// Doubles keep the divisions below from truncating; a zero-sized parent yields infinite or
		// NaN fractions.
		double pWidth = p.getOffsetWidth();
		double pHeight = p.getOffsetHeight();
		
		//get panel position
		int x = p.getWidgetLeft(this);
		int y = p.getWidgetTop(this);
		
		//get position relative to panel size
		double fX = x / pWidth;
		double fY = y / pHeight;
		double tX = (x+getOffsetWidth()) / pWidth;
		double tY = (y+getOffsetHeight()) / pHeight;
		
		//update bounding box in dcm
		dcm.put(new Value(7471368, new Double[] {fX, fY, tX, tY}));
	}
	
	public void setInFocus() {
		//notify
		callback.setInFocus(this);
		setStylePrimaryName("ds-ed-pg-sc-ds-focus");
	}
	
	public void looseFocus() {
		setStylePrimaryName("ds-ed-pg-sc-ds");
	}

	/**
	 * Only acts for its own DcmObj instance, compared by identity, so the screen may forward every
	 * update to all panels.
	 */
	@Override
	public void updated(DcmObj dcm, Value val) {
		//if not the own HP, skip
		if (this.dcm != dcm) return;
		
		//process value
		if (val.tag() == 7471619) {
			lbl.setText(val.val().toString());
		} else if (val.tag() == 7471368) {
			Double[] pos = (Double[])val.val();
			
	        //get relative position
			AbsolutePanel p = (AbsolutePanel) getParent();
			double pWidth = p.getOffsetWidth();
			double pHeight = p.getOffsetHeight();
			
			// Reverses updateContent: {0.25, 0.25, 0.375, 0.35} in an 800 by 600 parent gives
			// position (200, 150) and size 100 by 60, and the int casts drop pixel fractions.
			int x = (int) (pos[0] * pWidth);
			int y = (int) (pos[1] * pHeight);
			int w = (int) ((pos[2]-pos[0]) * pWidth);
			int h = (int) ((pos[3]-pos[1]) * pHeight);
			
			setPixelSize(w, h);
			p.setWidgetPosition(this, x, y);
		}
		
	}

	@Override
	public void apply(DcmObj hp) {
		//create a display area sequence entry
		List<DcmObj> dsSeq = (List<DcmObj>) hp.get(7471616).val();
		// Each call appends one new entry to the list under tag 7471616, so applying twice adds
		// two entries.
		DcmObj ds = new DcmObj();
		dsSeq.add(ds);
		
		//update DS name
		ds.put(dcm.get(Integer.valueOf(7471619)));
		// The list returned by put receives the item entry, filled from this panel's tags 7471874
		// and 7471368.
		List<DcmObj> ibSeq = (List<DcmObj>) ds.put(new Value(7471872));
		DcmObj ib = new DcmObj();
		ibSeq.add(ib);
		ib.put(dcm.get(Integer.valueOf(7471874)));
		ib.put(dcm.get(Integer.valueOf(7471368)));
	}

	@Override
	public HandlerRegistration addMouseOverHandler(MouseOverHandler handler) {
		return addDomHandler(handler, MouseOverEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseDownHandler(MouseDownHandler handler) {
		return addDomHandler(handler, MouseDownEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseMoveHandler(MouseMoveHandler handler) {
		return addDomHandler(handler, MouseMoveEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseUpHandler(MouseUpHandler handler) {
		return addDomHandler(handler, MouseUpEvent.getType());
	}
}
