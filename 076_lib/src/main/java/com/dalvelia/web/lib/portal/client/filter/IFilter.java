package com.dalvelia.web.lib.portal.client.filter;

import com.google.gwt.user.client.ui.Widget;

/**
 * One filter mode of a ModeBox working on a model of type T.
 */
public interface IFilter<T> {

	/** Key of the mode, e.g. the name stored in the local configuration. */
	String getName();

	/** Text shown in the mode list. */
	String getDisplayName();

	/** Input fields of the mode, null if it has none. */
	Widget getWidget();

	/** Removes this mode's criteria from the model. */
	void clear();

	/** Writes this mode's criteria into the model. */
	void apply();
}
