package com.dalvelia.web.app.uploader.client.wizard.steps;

import java.util.HashMap;

/**
 * Registry to remember known history elements
 *
 */
public class HistoryRegistry extends HashMap<String, IPageConstr> {
	/**
	 * Adds history element for some Id
	 * @param constr History element to be remembered
	 */
	public void put(IPageConstr constr) {
		// Keyed by the page's stable id, so a second constructor with the same id replaces the
		// first.
		put(constr.getId(), constr);
	}
}
