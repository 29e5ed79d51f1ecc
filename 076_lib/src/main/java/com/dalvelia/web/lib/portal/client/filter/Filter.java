package com.dalvelia.web.lib.portal.client.filter;

import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

/**
 * Base of the filter modes: model, the handler told about input changes, name and shown text, and
 * the input fields (cont) that subclasses build.
 */
public abstract class Filter<T> implements IFilter<T> {

	/**
	 * One input field with its caption below, e.g. a text box styled "filter-name"; key-ups go to
	 * handler.
	 */
	public static <W extends Widget & HasKeyUpHandlers> FlowPanel createFilterField(W edit, String text, String style, KeyUpHandler handler) {
		FlowPanel field = new FlowPanel();
		field.setStylePrimaryName("filter-field");

		edit.setStylePrimaryName(style);
		edit.addKeyUpHandler(handler);
		field.add(edit);

		Label lbl = new Label(text);
		lbl.setStylePrimaryName("filter-lbl");
		field.add(lbl);
		return field;
	}

	protected T model;
	protected IFilterHandler refresh;
	protected String name;
	protected String displayName;
	protected Widget cont;

	public Filter(T model, IFilterHandler refresh, String name, String displayName) {
		this.model = model;
		this.refresh = refresh;
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Widget getWidget() {
		return cont;
	}

	/**
	 * Takes a query parameter of the page's URL (key as a DICOM attribute name, e.g. PatientName)
	 * into the fields and the model; false if this filter has no field for it.
	 */
	public boolean setParameter(String key, String val) {
		return false;
	}
}
