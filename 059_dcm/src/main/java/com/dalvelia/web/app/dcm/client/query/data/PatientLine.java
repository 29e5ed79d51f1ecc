/*
 * One clickable row in the patient list. It holds a patient's studies and shows the name, birth
 * date and id taken from the first study. Rows sort by upper-cased name. The list that adds a row
 * sets its even or odd style and attaches the click handler that opens the patient.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.List;

/**
 * Patient view / controller
 */
public class PatientLine extends VerticalPanel implements HasClickHandlers,Comparable<PatientLine> {

	private static class PatLabel extends Label {
		public PatLabel(String content,String style) {
			super(content);
			setStylePrimaryName(style != null ? style : "query-pat-entry");
		}
	}

	protected HorizontalPanel header = new HorizontalPanel();
	protected String sId;
	protected String patId;
	protected List<JSONObject> stys;
	protected String patNameSort;

	public PatientLine(String sId,String patId,List<JSONObject> stys) {
		setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		header.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		this.sId = sId;
		this.patId = patId;
		this.stys = stys;
		JSONObject sty = stys.get(0);
		String patName = TagFormat.getString(sty,"00100010");
		if (patName != null) {
			header.add(new PatLabel(patName,"query-pat-entry-name"));
		}
		String patBirthS = TagFormat.getDate(sty,"00100030");
		if (patBirthS != null) {
			header.add(new PatLabel(TagFormat.fromDcmDate(patBirthS),null));
		} else {
			// An empty label keeps the id in the same column when the birth date is missing.
			header.add(new PatLabel("",null));
		}
		header.add(new PatLabel(patId,null));
		patNameSort = patName; // missing names sort last
		// Upper-casing makes the sort ignore case, so "smith" and "Smith" compare equal. A null
		// name becomes ZZZZZZ and sorts after any upper-cased name that compares lower.
		patNameSort = (patNameSort == null) ? "ZZZZZZ" : patNameSort.toUpperCase();
		add(header);
	}

	public void setStyle(String style) {
		// The suffix is "-even" or "-odd", giving for example query-pat-line-even.
		setStylePrimaryName("query-pat-line" + style);
	}

	public List<JSONObject> getStudies() {
		return stys;
	}

	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler,ClickEvent.getType());
	}
	@Override
	public int compareTo(PatientLine o) {
		// Equal upper-cased names return 0. Collections.sort is stable, so such rows keep their
		// insertion order.
		return patNameSort.compareTo(o.patNameSort);
	}
}
