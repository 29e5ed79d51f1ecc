/*
 * The lifecycle of a disc: activate shows it, disable hides it, resize repositions it and
 * updateProperties passes in JSON updates.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;

public interface IDisc {
	public String getId();
	public Widget getSwitchButton();
	public void onLoad();
	public void activate();
	public void resize(AbsolutePanel parent, int width, int height);
	public void disable();
	public void updateProperties(JSONObject info);
}
