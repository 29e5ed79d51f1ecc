package com.dalvelia.web.app.host.client.ovl.contextmenu.action;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IActionConstr;

/**
 * Represent an action constructor for disc switch triggers.
 */
public class SwitchDiscActionConstr implements IActionConstr {
	// IActionConstr methods --------------------------------------------------

	/**
	 * Constructs a disc switch action.
	 * @param descr The description of the button.
	 * @param gui The context menu the button is located in.
	 * @return The created action.
	 */
	@Override
	public IAction createAction(JSONObject descr, Object gui) {
		// The description must carry a string "disc", and gui must be a ContextMenuOverlay, or the
		// cast fails.
		return new SwitchDiscAction(
				descr.get("disc").isString().stringValue(),
				(ContextMenuOverlay)gui);
	}

}
