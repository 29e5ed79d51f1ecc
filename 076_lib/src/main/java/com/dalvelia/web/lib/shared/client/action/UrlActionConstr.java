package com.dalvelia.web.lib.shared.client.action;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

/**
 * Creates the URL action of a description {"type":"url","url":..,"close":..}; the param supplies
 * the variables if it is a variable provider.
 */
public class UrlActionConstr implements IActionConstr {

	@Override
	public IAction createAction(JSONObject actionDescr, Object param) {
		String url = actionDescr.get("url").isString().stringValue();
		JSONValue closeVal = actionDescr.get("close");
		boolean close = closeVal != null && closeVal.isBoolean().booleanValue();
		return new UrlAction(url, close, param instanceof IVarProvider ? (IVarProvider) param : null);
	}
}
