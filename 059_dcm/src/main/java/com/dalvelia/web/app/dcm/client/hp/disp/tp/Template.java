/*
 * Shows a DcmObj as a draggable label tile and, when a drag starts, packs that object into a JSON
 * command on the drag data. A null object leaves an empty tile with the base style and no drag
 * behaviour. Otherwise the label text comes from the object's (0072,0203) entry, and a start
 * handler keeps the object so it can be serialised.
 */
package com.dalvelia.web.app.dcm.client.hp.disp.tp;

import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.dom.client.HasDragStartHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.DcmUtils;

public class Template extends SimplePanel implements HasDragStartHandlers {
	
	protected DcmObj dcm;
	
	public Template() {
		this(null);
	}
	
	public Template(DcmObj dcm) {
		// Clearing the inline position lets the tile sit in normal flow.
		getElement().getStyle().clearPosition();
		setStylePrimaryName("ds-te-template");
		
		this.dcm = dcm;
		if (dcm == null)
			return;
		
		// This replaces the base primary style, so a valid tile carries only this one.
		setStylePrimaryName("ds-te-template-valid");
		// tag (0072,0203)
		Label lbl = new Label(dcm.get(Integer.valueOf(7471619)).val().toString());
		lbl.setStylePrimaryName("ds-te-template-lbl");
		add(lbl);
		getElement().setDraggable("true");
		
		addDragStartHandler(new TemplateDragHandler(dcm));
	}
	
	protected class TemplateDragHandler implements DragStartHandler {
		
		protected DcmObj dcm;
		
		public TemplateDragHandler(DcmObj dcm) {
			this.dcm = dcm;
		}

		@Override
		public void onDragStart(DragStartEvent event) {
			// These are the pointer's offsets inside the tile. With clientX 130 and the tile's
			// left edge at 100, xOff is 30.
			int xOff = event.getNativeEvent().getClientX()-getAbsoluteLeft();
			int yOff = event.getNativeEvent().getClientY()-getAbsoluteTop();
			
			JSONObject cmd = new JSONObject();
			cmd.put("xOff", new JSONNumber(xOff));
			cmd.put("yOff", new JSONNumber(yOff));
			cmd.put("dcm", DcmUtils.toJSON(dcm));
			
			String ser = cmd.toString();
			// The payload is the marker "VA-CMD " followed by the JSON. If the browser rejects the
			// "text/plain" type, the same string is stored under "text".
			try {
				event.setData("text/plain", "VA-CMD "+ser);
			} catch (Throwable th) {
				event.setData("text", "VA-CMD "+ser);
			}
		}
		
	}
	
	@Override
	public HandlerRegistration addDragStartHandler(DragStartHandler handler) {
		return addBitlessDomHandler(handler, DragStartEvent.getType());
	}
	
}
