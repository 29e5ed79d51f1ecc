package com.dalvelia.web.lib.shared.client.action;

import com.google.gwt.json.client.JSONObject;

/**
 * Creates the rotate action of the rotatable widget given as param.
 */
public class RotateDiscActionConstr implements IActionConstr {

	@Override
	public IAction createAction(JSONObject actionDescr, Object param) {
		return new RotateDiscAction((IRotatableWidget) param);
	}
}
