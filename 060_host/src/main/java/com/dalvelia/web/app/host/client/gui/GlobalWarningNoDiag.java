/*
 * Defines a closeable global warning with a fixed id and message key and an empty action object;
 * clicking it runs AboutAction.single.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.AboutAction;

public class GlobalWarningNoDiag extends GlobalWarning {

	public static final String ID = "NoDiag";
	private static final String MSG = "@NoDiag";

	public GlobalWarningNoDiag(String chan) {
		super(chan, ID, MSG, true, new JSONObject());
	}

	@Override
	protected void handleClick() {
		AboutAction action = new AboutAction();
		action.single( 0, 0, -1, 0 );
	}


}
