/*
 * Acts as the drop target where display areas are placed, and tracks which one has focus. A drop
 * parses JSON from the drag data, builds a DsPanel from it, positions it under the pointer,
 * records its box and focuses it. Property updates and apply calls fan out to every panel in the
 * list, in insertion order.
 */
package com.dalvelia.web.app.dcm.client.hp.disp.pg;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.dom.client.HasDragOverHandlers;
import com.google.gwt.event.dom.client.HasDropHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.DcmUtils;
import com.dalvelia.web.app.dcm.client.hp.content.Value;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.IPropertyFocusHandler;
import com.dalvelia.web.app.dcm.client.hp.disp.pr.IPropertyUpdateHandler;

import java.util.ArrayList;
import java.util.List;

public class ScreenPanel extends AbsolutePanel implements HasDragOverHandlers, HasDropHandlers, IPropertyUpdateHandler, IHPContentProvider, IDsCallback {
	protected IPropertyFocusHandler propHan;
	
	/**
	 * Holds every panel added by a drop, in drop order; nothing here removes entries.
	 */
	protected List<DsPanel> disps = new ArrayList<DsPanel>();
	protected DsPanel dsInFocus;
	
	public ScreenPanel() {
		getElement().getStyle().clearPosition();
		setStylePrimaryName("ds-ed-pg-sc");
		addDropHandler(new ScreenDropHandler());
		addDragOverHandler(new ScreenDragHandler());
	}
	
	
	public void setPropertyHandler(IPropertyFocusHandler propHan) {
		this.propHan = propHan;
	}
	
	@Override
	public void updated(DcmObj dcm, Value val) {
		for (int i=0; i<disps.size(); i++) {
			disps.get(i).updated(dcm, val);
		}
	}
	
	@Override
	public void setInFocus(DsPanel pan) {
		// Repeated presses on the already focused panel do nothing. Otherwise the old panel is
		// restyled and the property handler is told about the new DcmObj; that handler must be set
		// through setPropertyHandler first.
		if (dsInFocus != pan) {
			//first set loose focus
			if (dsInFocus != null) dsInFocus.looseFocus();
			dsInFocus = pan;
			propHan.newFocus(dsInFocus.getDcm());
		}
	}
	
	//drop handler adding a display panel from the dropped JSON
	protected class ScreenDropHandler implements DropHandler {
		@Override
		public void onDrop(DropEvent event) {
			//get the dragged value
			String content = event.getData("Text");
			
			//strip the DragData
			content = content.substring(content.indexOf('{'));
			
			//parse as JSON
			JSONObject cmd = JSONParser.parseStrict(content).isObject();
			int xOff = (int) cmd.get("xOff").isNumber().doubleValue();
			int yOff = (int) cmd.get("yOff").isNumber().doubleValue();
			
			//DcmObj
			JSONObject dcm = cmd.get("dcm").isObject();
			
			//add a image box
			DsPanel ds = new DsPanel(DcmUtils.toDcm(dcm), ScreenPanel.this);
			disps.add(ds);
			// Converts the client pointer position into this panel's coordinates, then subtracts
			// the offsets carried in the JSON.
			int x = event.getNativeEvent().getClientX() - getAbsoluteLeft() - xOff; 
			int y = event.getNativeEvent().getClientY() - getAbsoluteTop() - yOff; 
			// The panel must be added before updateContent, which reads its parent and its
			// position within this panel.
			add(ds, x, y);
			ds.updateContent();	
			setInFocus(ds);
		}
	}
	
	//drag-over handler, does nothing
	protected class ScreenDragHandler implements DragOverHandler {
		@Override
		public void onDragOver(DragOverEvent event) {
		}
	}

	@Override
	public HandlerRegistration addDragOverHandler(DragOverHandler handler) {
		return addDomHandler(handler, DragOverEvent.getType());
	}


	@Override
	public HandlerRegistration addDropHandler(DropHandler handler) {
		return addDomHandler(handler, DropEvent.getType());
	}


	@Override
	public void apply(DcmObj hp) {
	    for (int i=0; i<disps.size(); i++) {
	    	disps.get(i).apply(hp);
	    }
	}


}
