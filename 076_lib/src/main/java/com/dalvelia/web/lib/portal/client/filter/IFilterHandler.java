package com.dalvelia.web.lib.portal.client.filter;

/**
 * Told by a filter when its input changed the model.
 */
public interface IFilterHandler {

	/**
	 * Commit: the user finished the input (Enter); Progress: the input changed while typing.
	 */
	public enum Interaction {
		Commit, Progress
	}

	void onChange(Interaction type);
}
