/*
 * Base for portal pages; the page name is cut once from the icon path, e.g.
 * "icons/portal-reports.svg" gives "reports".
 */
package com.dalvelia.web.app.perpedes.client.portal;

import com.google.gwt.user.client.ui.FlowPanel;

public abstract class GaitPage extends FlowPanel {
	public abstract String getIconName();
	public void show() { }
	public void hide() { }
	public abstract void reset();
	protected String name;
	public String getPageName()
	{
		if ( name == null ) name
			= getIconName().substring("icons/portal-".length(), getIconName().length()-".svg".length());
		return name;
	}
}
