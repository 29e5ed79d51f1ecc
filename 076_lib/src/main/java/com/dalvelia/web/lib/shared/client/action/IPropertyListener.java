package com.dalvelia.web.lib.shared.client.action;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

/**
 * Keeps a button in step with the properties the server sends.
 */
public interface IPropertyListener {

	public void register(IProgressButton btn);

	/**
	 * @return true if the button's layout changed
	 */
	public boolean updatePropertyListener(JSONObject info);
}
