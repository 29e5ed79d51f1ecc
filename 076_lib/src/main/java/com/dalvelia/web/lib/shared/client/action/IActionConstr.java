package com.dalvelia.web.lib.shared.client.action;

import com.google.gwt.json.client.JSONObject;

/**
 * Creates the action of one type from its description.
 */
public interface IActionConstr {

	/**
	 * @param actionDescr the description, may be null
	 * @param param what the action works on (a widget, a variable provider, a path)
	 */
	public IAction createAction(JSONObject actionDescr, Object param);
}
