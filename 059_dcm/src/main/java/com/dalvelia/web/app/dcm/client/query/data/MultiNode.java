/*
 * A checkbox for one study, series or instance. It is shown only while its owning IMulti is armed,
 * and on collect it adds itself to the MultiInfo tree. The tree is keyed by location, then study
 * uid, then series uid, and holds instance uids in an array. An empty study object or an empty
 * series array stands for the whole level, so narrower entries are not added under it. Clicks are
 * stopped before they reach parent widgets.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.CheckBox;

/**
 * Multi select node
 */
public class MultiNode extends CheckBox implements IMulti,IMultiHandler,HasClickHandlers {

	/**
	 * Owner whose armed state decides this checkbox's visibility; isCharged forwards to it.
	 */
	protected IMulti multi;
	protected String styUid;
	protected String serUid;
	protected String insUid;
	protected String loc;
	protected String sopClasses;

	public MultiNode(IMulti multi,String styUid,String serUid,String insUid) {
		this.multi = multi;
		this.styUid = styUid;
		this.serUid = serUid;
		this.insUid = insUid;
		if (multi.isCharged()) setStylePrimaryName("multi-show");
		else setStylePrimaryName("multi-hide");
		addClickHandler(new MultiClickHandler());
	}

	public void setSOPClasses(String sopClasses) {
		this.sopClasses = sopClasses;
	}

	public void setLocation(String loc) {
		this.loc = loc;
	}

	private class MultiClickHandler implements ClickHandler {
		public void onClick(ClickEvent event) {
			// prevent parent click handler from being handled
			event.stopPropagation();
		}
	}

	@Override
	public boolean isCharged() {
		return multi.isCharged();
	}

	@Override
	public void collect(MultiInfo mul) {
		if (multi.isCharged()) {
			setStylePrimaryName("multi-show");
		} else {
			setStylePrimaryName("multi-hide");
		}
		// A null collector only refreshes visibility. SOP classes are applied for every node of
		// the study, even an unchecked one.
		if (mul == null) return;
		mul.applySOPClasses(styUid,sopClasses);
		if (!getValue()) return;
		JSONObject obj = mul.tree;
		JSONValue locVal = obj.get(loc);
		if (locVal == null) {
			obj.put(loc,locVal = new JSONObject());
		}
		JSONObject locObj = locVal.isObject();
		JSONValue styVal = locObj.get(styUid);
		if (styVal == null) {
			locObj.put(styUid,styVal = new JSONObject());
		} else { // check for empty object
			JSONObject styObj = styVal.isObject();
			if (styObj.size() == 0) return; // whole study already selected
		}
		// A node with a null series uid is study-level and leaves the study object empty, which
		// selects the whole study.
		if (serUid == null) return;
		JSONObject styObj = styVal.isObject();
		JSONValue serVal = styObj.get(serUid);
		if (serVal == null) {
			styObj.put(serUid,serVal = new JSONArray());
		} else {
			JSONArray serObj = serVal.isArray();
			if (serObj.size() == 0) return; // whole series already selected
		}
		// A null instance uid leaves the series array empty, which selects the whole series. The
		// result depends on collection order: if the series node comes first, it leaves [] and
		// later instance nodes stop at the size check.
		if (insUid == null) return;
		JSONArray serObj = serVal.isArray();
		// Appends at the current end of the array.
		serObj.set(serObj.size(),new JSONString(insUid));
	}

}
