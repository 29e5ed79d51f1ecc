package com.dalvelia.web.lib.portal.client.ui;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.lib.portal.client.filter.IFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice of one filter mode out of several: a list of the filters' names and, beside it, the
 * input fields of the filter chosen. Choosing a filter clears the model part of the one before
 * and applies its own fields to the model. The first filter added is chosen until another is.
 */
public class ModeBox<T> extends FlowPanel {

	protected ListBox modes = new ListBox();
	protected SimplePanel field = new SimplePanel();

	protected List<IFilter<T>> filters = new ArrayList<IFilter<T>>();
	protected IFilter<T> current;

	public ModeBox() {
		setStylePrimaryName("mode-box");
		modes.setStylePrimaryName("mode-box-list");
		add(modes);
		field.setStylePrimaryName("mode-box-field");
		add(field);

		// Added first, so the filter is switched before the change handlers of the caller run.
		modes.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				select(filters.get(modes.getSelectedIndex()));
			}
		});
	}

	public void addItem(IFilter<T> filter) {
		filters.add(filter);
		modes.addItem(filter.getDisplayName());
		if (current == null) {
			select(filter);
		}
	}

	/**
	 * Removes all filters without clearing the model, since a filter of another box may have
	 * written the same model fields since.
	 */
	public void clearItems() {
		filters.clear();
		modes.clear();
		field.clear();
		current = null;
	}

	/**
	 * Chooses the filter of that name, without firing the change handlers; an unknown name keeps
	 * the current choice.
	 */
	public void setSelected(String name) {
		for (int i = 0; i < filters.size(); i++) {
			if (filters.get(i).getName().equals(name)) {
				modes.setSelectedIndex(i);
				select(filters.get(i));
				return;
			}
		}
	}

	/**
	 * Name of the chosen filter, null while the box is empty.
	 */
	public String getSelected() {
		return current != null ? current.getName() : null;
	}

	public HandlerRegistration addChangeHandler(ChangeHandler handler) {
		return modes.addChangeHandler(handler);
	}

	protected void select(IFilter<T> filter) {
		if (current != null) {
			current.clear();
		}
		current = filter;
		filter.apply();
		field.setWidget(filter.getWidget());
	}
}
