/*
 * Shows a plugin page in a borderless iframe tagged with the widget uid.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.user.client.ui.Frame;

public class PluginFrame extends Frame implements IHPNoRemove
{
	protected String wigUid;

	public PluginFrame(String url, String wigUid)
	{
		// The uid is appended with "&", so the given URL must already contain a query string.
		super(url + "&wId=" + wigUid);
		setStylePrimaryName("plugin-frame");
		
		Element elem = this.getElement();
		FrameElement frameElem = elem.cast();
		frameElem.setFrameBorder(0);

		this.wigUid = wigUid;
	}

	public String getWigUid()
	{
		return(wigUid);
	}
}
