package com.dalvelia.web.lib.portal.client.filter.blank;

import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;

/**
 * Empty mode: no fields and no criteria, shown as a blank line.
 */
public class FilterBlank<T> extends Filter<T> {

	public FilterBlank(T model, IFilterHandler refresh, String name) {
		super(model, refresh, name, "");
	}

	public void clear() {
	}

	public void apply() {
	}
}
