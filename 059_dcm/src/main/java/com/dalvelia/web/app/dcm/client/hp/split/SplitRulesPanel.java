/*
 * Drop target that collects split rules. Each drop parses the dragged JSON command, rebuilds its
 * object and adds a SplitRulePanel for it, both on screen and in disps. apply first puts a fresh
 * entry into the target object and then lets each rule panel append its object to it, in drop
 * order.
 */
package com.dalvelia.web.app.dcm.client.hp.split;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.dom.client.HasDragOverHandlers;
import com.google.gwt.event.dom.client.HasDropHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.DcmUtils;
import com.dalvelia.web.app.dcm.client.hp.content.Value;

import java.util.ArrayList;
import java.util.List;

public class SplitRulesPanel extends FlowPanel implements IHPContentProvider, HasDragOverHandlers, HasDropHandlers {
	
	/**
	 * Holds the rule panels in drop order; apply walks this list.
	 */
	protected List<SplitRulePanel> disps = new ArrayList<SplitRulePanel>();
	
	public SplitRulesPanel() {
		setStylePrimaryName("sp-ru");
		
		addDropHandler(new SplitRulesDropHandler());
		addDragOverHandler(new SplitDragOverHandler());
	}
	
	protected class SplitRulesDropHandler implements DropHandler {

		@Override
		public void onDrop(DropEvent event) {
			// Text before the first '{' is dropped, so "VA-CMD {...}" yields the JSON starting at
			// index 7. Only the "dcm" member is used; the offsets are ignored.
			String content = event.getData("Text");
			content = content.substring(content.indexOf('{'));
			
			JSONObject cmd = JSONParser.parseStrict(content).isObject();
			JSONObject dcm = cmd.get("dcm").isObject();

			SplitRulePanel ds = new SplitRulePanel(DcmUtils.toDcm(dcm), SplitRulesPanel.this);
			disps.add(ds);
			add(ds);
		}
		
	}
	
	protected class SplitDragOverHandler implements DragOverHandler {

		@Override
		public void onDragOver(DragOverEvent event) {
		}
		
	}

	@Override
	public void apply(DcmObj hp) {
		// This must come before the loop, because each SplitRulePanel.apply casts this entry's
		// value to a list and appends to it.
		hp.put(new Value(7471136));
		for (int i=0; i<disps.size(); i++) {
			disps.get(i).apply(hp);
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
	
}
